/* Stand-in for the chat client that loads this module: a group chat window that hosts a smiley box. */
package base;

public interface GroupFrameStage {
	void addSolbeVanButton();
}
