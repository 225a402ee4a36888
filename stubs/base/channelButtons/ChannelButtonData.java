/* Stand-in for the chat client that loads this module: a button in a channel's button bar that sends a command. */
package base.channelButtons;

import java.util.EnumSet;

public class ChannelButtonData {
	private final String command;

	public ChannelButtonData(byte level, String name, String command, String image, String hoverImage, int width,
			int height, EnumSet<ChannelButtonDisplay> display) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
