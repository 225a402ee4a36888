/*
 * Stand-in for the chat client that loads this module: its connection to one server. It keeps a log of
 * all that the module sends (messages and chat lines, also printed on standard output) and routes
 * "/cmd arg" lines to the applet command observers.
 */
package base.module;

import base.AppletCommandObserver;
import base.ChatWindow;
import base.KImage;
import base.ModuleListener;
import base.channelButtons.ChannelButtonManager;

import java.awt.Frame;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Server {
	/** What the module sent: Protocols and chat lines (Strings), oldest first. */
	public final List<Object> log = new Vector<Object>();
	public final List<ModuleListener> moduleListeners = new Vector<ModuleListener>();
	private final Vector<Channel> channels = new Vector<Channel>();
	private final Map<String, AppletCommandObserver> observers = new HashMap<String, AppletCommandObserver>();
	private final Map<String, KImage> images = new HashMap<String, KImage>();
	private final ChannelButtonManager channelButtons = new ChannelButtonManager();
	private final ProtocolTranscoder transcoder = new ProtocolTranscoder();
	private String nick;
	private boolean standAloneSBox;
	private boolean auctionEnabled;
	private ChatWindow activeWindow;

	public Server(String nick) {
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void addModuleListeners(ModuleListener listener) {
		moduleListeners.add(listener);
	}

	public void addAppletCommandObserver(String command, AppletCommandObserver observer) {
		observers.put(command, observer);
	}

	public void loadResources(Class<?> c) {
		// the stand-in has no resources to load
	}

	public void addChannel(Channel channel) {
		channels.add(channel);
	}

	public Enumeration<Channel> getAllChannels() {
		return channels.elements();
	}

	public ChannelButtonManager getChannelButtonManager() {
		return channelButtons;
	}

	public ProtocolTranscoder getProtocolTranscoder() {
		return transcoder;
	}

	public void put(Protocol protocol) {
		sent(protocol);
	}

	public void sendLine(String line) {
		sent(line);
	}

	private void sent(Object o) {
		log.add(o);
		System.out.println("sent: " + o);
	}

	public boolean isConnected() {
		return true;
	}

	public boolean isStandAloneSBox() {
		return standAloneSBox;
	}

	public void setStandAloneSBox(boolean standAloneSBox) {
		this.standAloneSBox = standAloneSBox;
	}

	public boolean isAuctionEnabled() {
		return auctionEnabled;
	}

	public void setAuctionEnabled(boolean auctionEnabled) {
		this.auctionEnabled = auctionEnabled;
	}

	/** There is no art: each picture is a cached blank placeholder. */
	public synchronized KImage getImageFromCacheOrInitAsyncLoading(String url, ImageObserver observer) {
		KImage image = images.get(url);
		if (image == null) {
			images.put(url, image = new KImage(url));
		}
		return image;
	}

	/** The chat window that a line was typed in last, or that opened last. */
	public void setActiveWindow(ChatWindow window) {
		activeWindow = window;
	}

	public void insertWordInActiveTextField(String word, boolean leftSpace, boolean send, boolean rightSpace) {
		if (activeWindow != null) {
			activeWindow.pasteTextInTextField(word, leftSpace, rightSpace, send);
		}
	}

	public void sendWithAppletCommands(String text, Frame frame) {
		if (text.startsWith("/")) {
			int space = text.indexOf(' ');
			String command = space < 0 ? text.substring(1) : text.substring(1, space);
			AppletCommandObserver observer = observers.get(command);
			if (observer != null) {
				observer.handle(command, space < 0 ? "" : text.substring(space + 1), null, frame, null);
				return;
			}
		}
		sendLine(text);
	}

	/** Runs the task; a task that waits before its work does so itself. */
	public void addTimeoutable(Object task) {
		((Runnable) task).run();
	}
}
