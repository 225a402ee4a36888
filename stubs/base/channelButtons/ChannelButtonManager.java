/* Stand-in for the chat client that loads this module: the channel button bar. */
package base.channelButtons;

import ani.layout.Orientation;
import base.TextPanel;

import java.util.List;
import java.util.Vector;

public class ChannelButtonManager {
	public final List<ChannelButtonData> buttons = new Vector<ChannelButtonData>();

	public void addChannelButton(ChannelButtonData data) {
		buttons.add(data);
	}

	/** How far the bar reaches into the text panel's corner; the stand-in draws no bar. */
	public int getChannelButtonOffset(byte clientLevel, Orientation orientation, TextPanel panel) {
		return 0;
	}
}
