/* Stand-in for the chat client that loads this module: a sprite kept by a text panel. */
package base;

public interface ITextPanelSprite {
	int getHeight();
}
