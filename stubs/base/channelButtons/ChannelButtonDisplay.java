/* Stand-in for the chat client that loads this module: where a channel button shows. */
package base.channelButtons;

public enum ChannelButtonDisplay {
	GAME_CHANNEL
}
