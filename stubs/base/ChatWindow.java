/* Stand-in for the chat client that loads this module: a chat window with a text panel and an input line. */
package base;

public interface ChatWindow {
	TextPanel getTextPanel();

	void pasteTextInTextField(String text, boolean leftSpace, boolean rightSpace, boolean send);
}
