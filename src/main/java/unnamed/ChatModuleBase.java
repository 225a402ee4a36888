/*
 * Base of a module drawn on its own stage. The constructor sizes the stage to the parent
 * container, inserts it at index 0 and registers a resize listener that keeps it at the parent's
 * size and reports the new viewport. The stage paints through beforePaint, then afterPaint, unless
 * painting is paused. Click functions starting with "/" go to the server. kill removes the
 * listener and the stage again, and removes this module from a text panel parent.
 */
package unnamed;

import ani.Stage;

import base.ITextPanelSprite;
import base.KImage;
import base.TextPanel;
import base.module.Channel;
import base.module.Server;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.SwingUtilities;

/**
 * A module drawn on its own stage, laid over a parent container (a chat window's text panel or a frame's
 * content pane) and kept at the parent's size.
 */
public abstract class ChatModuleBase implements ActionListener, ITextPanelSprite {

	/**
	 * One generator shared by every module instance.
	 */
	protected static final Random random = new Random();

	protected final Stage stage;
	protected final Server ctos;
	protected final Container display;
	private final Channel channel;
	private final Hashtable params;
	private final int zIndex;
	/**
	 * Clock time in ms until which the stage draws nothing; volatile so a write from any thread is
	 * seen by the thread that paints.
	 */
	private volatile long pausedUntil;

	private final ComponentListener follower = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			// The stage is resized first so that the viewport passed on already holds its new
			// width and height.
			stage.setSize(display.getSize());
			onViewportChanged(0, 0, stage.getWidth(), stage.getHeight());
		}
	};

	public ChatModuleBase(Channel channel, Server ctos, Container display, Hashtable params, int zIndex) {
		this.channel = channel;
		this.ctos = ctos;
		this.display = display;
		this.params = params;
		this.zIndex = zIndex;
		stage = new Stage() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paint(Graphics g) {
				// While paused nothing at all is drawn; the 0 that resumePainting sets means not
				// paused.
				if (System.currentTimeMillis() >= pausedUntil) {
					beforePaint(g, getWidth(), getHeight(), this);
					afterPaint(g, getWidth(), getHeight(), this);
				}
			}
		};
		stage.setSize(display.getSize());
		// Index 0 puts the stage first in the parent's child order, which Swing paints last, on
		// top of the other children.
		display.add(stage, 0);
		display.addComponentListener(follower);
	}

	public abstract void beforePaint(Graphics g, int width, int height, ImageObserver observer);

	public abstract void afterPaint(Graphics g, int width, int height, ImageObserver observer);

	public abstract String getName();

	/** Called when the stage has taken a new size. */
	public void onViewportChanged(int x, int y, int width, int height) {
	}

	/** Click functions that are chat commands go to the server as if typed in the parent's window. */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// Null and click functions without a leading slash are ignored here.
		if (command != null && command.startsWith("/")) {
			ctos.sendWithAppletCommands(command, getParentFrame());
		}
	}

	public void kill() {
		display.removeComponentListener(follower);
		display.remove(stage);
		if (display instanceof TextPanel) {
			((TextPanel) display).removeSprite(this);
		}
	}

	public int getHeight() {
		return 0;
	}

	public Frame getParentFrame() {
		// Null when the parent is not inside a Frame; actionPerformed hands that on to the server
		// unchanged.
		return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, display);
	}

	public Channel getChannel() {
		return channel;
	}

	public int getZIndex() {
		return zIndex;
	}

	public void pausePainting(int ms) {
		// Painting stays off for ms milliseconds from now; a later call replaces the end instead
		// of extending it.
		pausedUntil = System.currentTimeMillis() + ms;
	}

	public void resumePainting() {
		pausedUntil = 0;
		stage.repaint();
	}

	public KImage loadResourceImage(String path) {
		return ctos.getImageFromCacheOrInitAsyncLoading(path, stage);
	}
}
