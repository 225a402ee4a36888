/* Stand-in for the chat client that loads this module: a channel's chat window. */
package base.module;

import base.ChatWindow;
import base.VoteBox;

public interface Channel extends ChatWindow {
	Server getServer();

	VoteBox getVoteBox();

	void sendMsg(String text, boolean leftSpace, boolean rightSpace);
}
