/*
 * Checks where boxes appear: the standalone window, chat windows opened later, /sb-off and /sb-on,
 * and modules that push the box out. openWindow finds the displayable box window among all AWT
 * frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.GroupChat;
import base.GroupFrame;
import base.PrivateFrame;
import base.module.Module;
import base.module.Server;

import java.awt.Frame;
import java.awt.event.InputEvent;

import org.junit.Test;

public class WindowsTest extends Host {

	private static SolbeVanFrame openWindow() {
		SolbeVanFrame found = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof SolbeVanFrame && f.isDisplayable()) {
				// More than one open box window fails the test; disposed frames are not
				// displayable and are skipped.
				assertNull(found);
				found = (SolbeVanFrame) f;
			}
		}
		return found;
	}

	@Test
	public void theStandaloneWindowOpensOnceAndCloses() throws Exception {
		treat(tabs("Std", "Favs"));
		type(channel, "/sb-open");
		SolbeVanFrame frame = openWindow();
		assertEquals("SolbeVan", frame.getTitle());
		SolbeVanSprite box = frame.getSprite();
		assertTrue(box.isWindowed());
		assertTrue(box.isOpen());
		// Opening the window asks for the first tab, Std.
		assertEquals("Std", sent("REQUEST_SB_TAB").get(0).getString("TAB_NAME"));

		type(channel, "/sb-open");
		// A second /sb-open reuses the open window.
		assertSame(frame, openWindow());
		type(channel, "/sb-open-tab-sa Favs");
		assertTrue(((TabSprite) sprite(box, "tab:Favs")).isSelected());
		treat(tab("Favs", "Kopf", "A", "sec", "20", "lol.gif", "Lachen", "lol", "3"));
		click(box, "smi:A:lol", LEFT);
		// In the window the inserted code gets a space on both sides, unlike in the docked box.
		assertEquals(" lol ", channel.input.getText());

		onEdt(new Runnable() {
			@Override
			public void run() {
				openWindow().dispose();
			}
		});
		assertNull(openWindow());
		// Disposing the window takes the stage off it; /sb-open then makes a new window, and
		// CLOSE_ALL_WINDOWS closes that one.
		assertFalse(box.stage.getParent() != null);
		type(channel, "/sb-open");
		assertNotSame(frame, openWindow());
		GroupChat.propertySupport.firePropertyChange("CLOSE_ALL_WINDOWS", false, true);
		assertNull(openWindow());
	}

	@Test
	public void aRightClickOnThePrivateActivatorOpensTheWindowWhereAllowed() throws Exception {
		// setStandAloneSBox(true) allows the window; the box is painted, as the chat window would
		// paint it, before its activator is right-clicked.
		server.setStandAloneSBox(true);
		treat(tabs("Std"));
		PrivateFrame chat = new PrivateFrame(server, "Bob");
		flush();
		paint(box(chat));
		click(box(chat), "activator", InputEvent.BUTTON3_MASK);
		assertNotNull(openWindow());
		openWindow().dispose();
		chat.dispose();
	}

	@Test
	public void chatWindowsOpenedLaterGetABoxAndSbOffRemovesIt() throws Exception {
		GroupFrame later = new GroupFrame(server, "Später");
		PrivateFrame chat = new PrivateFrame(server, "Bob");
		GroupFrame elsewhere = new GroupFrame(new Server("Gast"), "Anderswo");
		flush();
		assertNotNull(box(later));
		assertFalse(box(chat).isOpen());
		// Only windows of the module's own server get a box, and private ones start closed.
		assertNull(box(elsewhere));
		chat.dispose();

		SolbeVanSprite off = box(channel);
		type(channel, "/sb-off");
		assertNull(box(channel));
		// The removed box no longer listens for AUCTION_ENABLED.
		assertFalse(java.util.Arrays.asList(GroupChat.propertySupport.getPropertyChangeListeners("AUCTION_ENABLED")).contains(off));
		// Two /sb-on in a row must still give a single box.
		type(channel, "/sb-on");
		type(channel, "/sb-on");
		int boxes = 0;
		for (Object s : channel.getTextPanel().getSprites()) {
			boxes += s instanceof SolbeVanSprite ? 1 : 0;
		}
		assertEquals(1, boxes);
	}

	private static Module module(final String id) {
		// A module that gives only its id is enough to stand for the games added below.
		return new Module() {
			@Override
			public String getModuleID() {
				return id;
			}
		};
	}

	@Test
	public void cardGamesAndSmileyWarsRemoveTheBoxOthersKeepIt() throws Exception {
		SolbeVanSprite box = box(channel);
		channel.addModule(module("FotoMeet"));
		channel.addModule(module("Auction"));
		flush();
		// FotoMeet and Auction leave the same box in place; Poker and SmileyWars each take it
		// away.
		assertSame(box, box(channel));
		channel.addModule(module("Poker"));
		flush();
		assertNull(box(channel));

		GroupFrame other = new GroupFrame(server, "Krieg");
		flush();
		assertNotNull(box(other));
		other.addModule(module("SmileyWars"));
		flush();
		assertNull(box(other));
	}
}
