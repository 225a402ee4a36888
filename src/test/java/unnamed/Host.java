package unnamed;

import static org.junit.Assert.assertTrue;

import ani.Sprite;
import ani.Stage;

import base.ChatFrame;
import base.GroupFrame;
import base.module.Protocol;
import base.module.Server;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;

/**
 * Plays the chat client for the tests: a server with a group chat window, the module loaded into it as the
 * client loads it, server messages handed to treat, lines typed into chat windows, mouse input on the stage.
 */
public abstract class Host {
	/**
	 * This is a modifier mask, passed as the modifiers of the events. The events themselves carry
	 * NOBUTTON.
	 */
	protected static final int LEFT = InputEvent.BUTTON1_MASK;

	protected Server server;
	protected GroupFrame channel;
	protected solbevan.SolbeVanModule module;

	@Before
	public void load() throws Exception {
		server = new Server("Gast");
		channel = new GroupFrame(server, "Lobby");
		module = new solbevan.SolbeVanModule();
		// Only the first load on a server gives true; StartTest checks that a second one gives
		// false.
		assertTrue(module.init("SolbeVan", server, channel, null, new Hashtable<String, Object>()));
		flush();
	}

	/** Lets what the module queued on the event queue run. */
	protected static void flush() throws Exception {
		// Each invokeAndWait returns only after everything queued before it has run. Five rounds
		// let follow-up tasks queued by those tasks run too, up to five levels deep.
		for (int i = 0; i < 5; i++) {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * invokeAndWait throws when called on the event thread, so these helpers are only for the test
	 * thread.
	 */
	protected static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		flush();
	}

	protected void treat(Protocol p) throws Exception {
		module.treat(p);
		flush();
	}

	protected static void type(final ChatFrame window, final String line) throws Exception {
		onEdt(new Runnable() {
			@Override
			public void run() {
				window.input.setText(line);
				window.send();
			}
		});
	}

	/**
	 * Returns the last box in the panel, or null when there is none. Tests use null to mean the
	 * window has no box.
	 */
	protected static SolbeVanSprite box(ChatFrame window) {
		SolbeVanSprite box = null;
		for (Object s : window.getTextPanel().getSprites()) {
			if (s instanceof SolbeVanSprite) {
				box = (SolbeVanSprite) s;
			}
		}
		return box;
	}

	/**
	 * Only Protocol entries of server.log. Plain strings in the log are chat lines, which
	 * SmileyTest reads apart.
	 */
	protected List<Protocol> sent(String type) {
		List<Protocol> found = new ArrayList<Protocol>();
		for (Object o : server.log) {
			if (o instanceof Protocol && ((Protocol) o).isType(type)) {
				found.add((Protocol) o);
			}
		}
		return found;
	}

	protected static Protocol tabs(String... names) {
		Protocol p = new Protocol("SB_TABS");
		for (String name : names) {
			p.addToArray("TAB_NAME", name);
		}
		return p;
	}

	/** SB_TAB of entries given as IMAGE, NAME, REPLACEMENT, AMOUNT (as text) each. */
	protected static Protocol tab(String name, String... entries) {
		Protocol p = new Protocol("SB_TAB").set("TAB_NAME", name);
		for (int i = 0; i < entries.length; i += 4) {
			p.addToArray("SMILEY", new Protocol("SMILEY").set("IMAGE", entries[i]).set("NAME", entries[i + 1])
					.set("REPLACEMENT", entries[i + 2]).set("AMOUNT", Integer.parseInt(entries[i + 3])));
		}
		return p;
	}

	/** The box of the channel, opened on tab "Std" with section A holding smileys lol, wink and cool. */
	protected SolbeVanSprite openBox() throws Exception {
		// The tab list goes first, so /sb-show has "Std" to open and ask for. The content arrives
		// after that request.
		treat(tabs("Std", "Favs"));
		type(channel, "/sb-show");
		treat(tab("Std", "Kopf", "A", "sec", "20", "lol.gif", "Lachen", "lol", "3", "wink.gif", "Zwinkern", "wink", "1",
				"cool.gif", "Cool", "cool", "2"));
		return box(channel);
	}

	/** Paints the box's stage, as the chat window does when it is drawn. */
	protected static void paint(final SolbeVanSprite box) throws Exception {
		onEdt(new Runnable() {
			@Override
			public void run() {
				box.stage.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
			}
		});
	}

	protected static Sprite sprite(SolbeVanSprite box, String id) {
		return box.stage.getSprite(id);
	}

	/** Gives the stage a mouse event at the middle of the sprite. */
	protected static void mouse(SolbeVanSprite box, String id, int type, int modifiers, int clicks) throws Exception {
		// The centre of the bounds, so the event lands on the sprite whatever its alignment point.
		Rectangle r = sprite(box, id).getBounds();
		mouse(box.stage, type, (int) r.getCenterX(), (int) r.getCenterY(), modifiers, clicks);
	}

	protected static void mouse(final Stage stage, final int type, final int x, final int y, final int modifiers,
			final int clicks) throws Exception {
		onEdt(new Runnable() {
			@Override
			public void run() {
				// The button is NOBUTTON; which button is meant is only in the modifiers mask.
				stage.dispatchEvent(new MouseEvent(stage, type, System.currentTimeMillis(), modifiers, x, y, clicks, false,
						MouseEvent.NOBUTTON));
			}
		});
	}

	/** Presses, releases and clicks at the middle of the sprite. */
	protected static void click(SolbeVanSprite box, String id, int modifiers) throws Exception {
		Rectangle r = sprite(box, id).getBounds();
		click(box.stage, (int) r.getCenterX(), (int) r.getCenterY(), modifiers);
	}

	/**
	 * Press, release and click in the order AWT delivers them, so listeners acting on any of the
	 * three see the input.
	 */
	protected static void click(Stage stage, int x, int y, int modifiers) throws Exception {
		mouse(stage, MouseEvent.MOUSE_PRESSED, x, y, modifiers, 1);
		mouse(stage, MouseEvent.MOUSE_RELEASED, x, y, modifiers, 1);
		mouse(stage, MouseEvent.MOUSE_CLICKED, x, y, modifiers, 1);
	}
}
