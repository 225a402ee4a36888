/*
 * Checks how the opened box answers the mouse and keys: clicks insert codes or toggle a selection,
 * buttons and drags send /code lines, and hovering fills the status bar. Most tests start from
 * Host's openBox and act through the stage. They then read the chat lines the module sent, which
 * server.log holds as plain strings beside the Protocol requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ani.TextPanelSprite;

import base.GroupChat;
import base.module.Protocol;

import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SmileyTest extends Host {
	private static final int CTRL = InputEvent.CTRL_MASK, SHIFT = InputEvent.SHIFT_MASK;

	private List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (Object o : server.log) {
			if (o instanceof String) {
				lines.add((String) o);
			}
		}
		return lines;
	}

	private String lastLine() {
		List<String> lines = lines();
		return lines.get(lines.size() - 1);
	}

	private static String text(SolbeVanSprite box, String id) {
		return ((TextPanelSprite) sprite(box, id)).getPanel().getText();
	}

	/** Presses on the sprite, drags to the middle of the target and releases there, pausing as a hand does. */
	private static void drag(SolbeVanSprite box, String id, String target) throws Exception {
		Rectangle to = sprite(box, target).getBounds();
		mouse(box, id, MouseEvent.MOUSE_PRESSED, LEFT, 1);
		Thread.sleep(150);
		// The stage sends drags and the release to the sprite that was pressed, so the smiley's
		// own listener sees the pointer arrive over the target.
		mouse(box.stage, MouseEvent.MOUSE_DRAGGED, (int) to.getCenterX(), (int) to.getCenterY(), LEFT, 1);
		Thread.sleep(150);
		mouse(box.stage, MouseEvent.MOUSE_RELEASED, (int) to.getCenterX(), (int) to.getCenterY(), LEFT, 1);
	}

	/** Clicks the box's background below the smileys. */
	private static void clickBackground(SolbeVanSprite box) throws Exception {
		Rectangle r = sprite(box, "box").getBounds();
		// 20 px in and 150 px down is taken to be free of smileys; the hover test moves to the
		// same point.
		click(box.stage, r.x + 20, r.y + 150, LEFT);
	}

	@Test
	public void aClickInsertsTheCodeAndClosesWhenAsked() throws Exception {
		SolbeVanSprite box = openBox();
		click(box, "smi:A:lol", LEFT);
		// The code goes in after a space; the box stays open until the tab list sets
		// CLOSE_ON_INSERT.
		assertEquals(" lol", channel.input.getText());
		assertTrue(box.isOpen());

		treat(tabs("Std", "Favs").set("CLOSE_ON_INSERT", true));
		click(box, "smi:A:wink", LEFT);
		assertEquals(" lol wink", channel.input.getText());
		assertFalse(box.isOpen());
	}

	/** The opacities of lol, wink and cool. */
	private static String opacities(SolbeVanSprite box) {
		String s = "";
		for (String id : new String[] { "lol", "wink", "cool" }) {
			// Visible opacity is the sprite's own times that of its groups over 255, so a dimmed
			// group shows in each smiley.
			s += " " + sprite(box, "smi:A:" + id).getVisibleOpacity();
		}
		return s.trim();
	}

	@Test
	public void ctrlClickTogglesTheSelectionAndTheBackgroundClearsIt() throws Exception {
		SolbeVanSprite box = openBox();
		click(box, "smi:A:lol", LEFT | CTRL);
		assertNotNull(sprite(box, "sel:A:lol"));
		// A selection keeps the chosen smiley at 255 and dims the rest to 128; with none selected,
		// all three read 128.
		assertEquals("255 128 128", opacities(box));
		click(box, "smi:A:lol", LEFT | CTRL);
		assertNull(sprite(box, "sel:A:lol"));
		assertEquals("128 128 128", opacities(box));

		click(box, "smi:A:wink", LEFT | CTRL);
		clickBackground(box);
		assertNull(sprite(box, "sel:A:wink"));
		assertEquals("128 128 128", opacities(box));
	}

	@Test
	public void featuresAreUsedWithShiftAndListedInTheFeaturesSection() throws Exception {
		treat(tabs("Std"));
		type(channel, "/sb-show");
		Protocol p = tab("Std", "Features", "F2", "sec", "20", "lol.gif", "Lachen", "lol", "3");
		treat(p.addToArray("SMILEY_SPECIAL", new Protocol("S").set("SMILEY_INDEX", 1).set("FEATURE_CMD", "/boom")
				.set("FEATURE_NAME", "Boom").set("FEATURE_COOLDOWN", 60000L)));
		SolbeVanSprite box = box(channel);
		String info = text(box, "feat:F2:lol");
		// The info text links the feature name to /tf-overrides with the command URL-encoded, / as
		// %2F, and shows the count and a countdown.
		assertTrue(info.contains("_hBoom|/tf-overrides %2Fboom"));
		assertTrue(info.contains("(3x)"));
		assertTrue(info.contains("{countdown}time="));

		click(box, "smi:F2:lol", LEFT | SHIFT);
		// Shift-click sends the feature's command as a chat line, padded with spaces.
		assertEquals(" /boom ", lastLine());
	}

	@Test
	public void favouritesAreStarredByClickButtonDragAndServer() throws Exception {
		SolbeVanSprite box = openBox();
		// The middle button toggles the star: the first click sends +SB and marks the entry, and
		// the second sends -SB.
		click(box, "smi:A:lol", InputEvent.BUTTON2_MASK);
		assertEquals("/code +SB lol", lastLine());
		assertTrue(module.manager.getEntry("A:lol").favorite);
		click(box, "smi:A:lol", InputEvent.BUTTON2_MASK);
		assertEquals("/code -SB lol", lastLine());

		click(box, "smi:A:lol", LEFT | CTRL);
		click(box, "smi:A:wink", LEFT | CTRL);
		click(box, "favorite", LEFT);
		// Both selected codes go in one line, in either order.
		assertTrue(lastLine().matches("/code \\+SB (lol wink|wink lol)"));
		treat(tabs("Std", "Favs"));
		click(box, "favorite", LEFT);
		// With both now starred, the same button sends the removal.
		assertTrue(lastLine().matches("/code -SB (lol wink|wink lol)"));

		clickBackground(box);
		// Dropping a smiley on the Favs tab stars it.
		drag(box, "smi:A:cool", "tab:Favs");
		assertEquals("/code +SB cool", lastLine());

		treat(new Protocol("SB_FAVORITE").set("REPLACEMENT", "wink").set("FAVORITE", true));
		assertTrue(module.manager.getEntry("A:wink").favorite);
	}

	private SolbeVanSprite openFavs() throws Exception {
		SolbeVanSprite box = openBox();
		type(channel, "/sb-open-tab Favs");
		treat(tab("Favs", "a.gif", "A", "a", "1", "b.gif", "B", "b", "1", "c.gif", "C", "c", "1"));
		return box;
	}

	@Test
	public void draggingOutOfFavsUnstarsAndDropsTheSmiley() throws Exception {
		SolbeVanSprite box = openFavs();
		// Dragging out of Favs unstars the smiley and also takes it out of the box and the cached
		// tab, going from 3 entries to 2.
		drag(box, "smi:?:a", "tab:Std");
		assertEquals("/code -SB a", lastLine());
		assertNull(sprite(box, "smi:?:a"));
		assertEquals(2, module.manager.getTab("Favs").length);
	}

	@Test
	public void reorderingFavsTellsTheServerWhereTheSmileyWent() throws Exception {
		SolbeVanSprite box = openFavs();
		// A drop on the smiley itself sends no reorder.
		drag(box, "smi:?:b", "smi:?:b");
		assertTrue(sent("REORDER_FAVORITES").isEmpty());
		click(box, "smi:?:a", InputEvent.BUTTON2_MASK);

		// Traced: unstarring a leaves b, c; dropping c on b puts it before b, giving c, b, and the
		// request names c and the target b.
		drag(box, "smi:?:c", "smi:?:b");
		Protocol p = sent("REORDER_FAVORITES").get(0);
		assertEquals("[c]", p.getArray("REPLACEMENT").toString());
		assertEquals("b", p.getString("TARGET_REPLACEMENT"));
		SideBarEntry[] favs = module.manager.getTab("Favs");
		assertEquals("c b", favs[0] + " " + favs[1]);
	}

	@Test
	public void detailsAreAskedForShownForTheLastAskedAndClosed() throws Exception {
		SolbeVanSprite box = openBox();
		click(box, "smi:A:lol", InputEvent.BUTTON3_MASK);
		assertEquals("lol", sent("REQUEST_SB_DETAIL").get(0).getString("REPLACEMENT"));
		type(channel, "/sb-show-details wink");
		assertEquals("wink", sent("REQUEST_SB_DETAIL").get(1).getString("REPLACEMENT"));

		treat(new Protocol("SB_DETAILS").set("REPLACEMENT", "lol").set("TEXT", "Lachen"));
		// Only the last asked replacement, wink, is shown, and the earlier answer for lol leaves
		// the panel empty; while details show, the smileys are off the stage.
		assertEquals("", text(box, "details"));
		treat(new Protocol("SB_DETAILS").set("REPLACEMENT", "wink").set("TEXT", "Zwinkern: selten"));
		assertTrue(text(box, "details").contains("Zwinkern: selten"));
		assertNull(sprite(box, "smi:A:lol"));

		click(box, "detailsClose", LEFT);
		// Closing brings the smileys back and hides the panel at opacity 0.
		assertNotNull(sprite(box, "smi:A:lol"));
		assertEquals(0, sprite(box, "details").getVisibleOpacity());
	}

	@Test
	public void buttonsSendTheSelectedCodes() throws Exception {
		SolbeVanSprite box = openBox();
		treat(tab("Std", "Kopf", "A", "sec", "20", "lol.gif", "Lachen", "lol", "3", "s.gif", "Smile", ":-)", "1"));
		// The sprite id joins section and replacement as they are, so :-) gives smi:A::-).
		click(box, "smi:A::-)", LEFT | CTRL);
		String[] sends = { "/code trade :-)", "/code lend :-)", "/code ? :-)" };
		for (int i = 0; i < sends.length; i++) {
			click(box, "button:" + (i + 1), LEFT);
			assertEquals(sends[i], lastLine());
		}
		click(box, "options", LEFT);
		assertEquals("/code #sb", lastLine());

		server.setAuctionEnabled(true);
		// Auctions need both the server flag and the AUCTION_ENABLED change; button 1 then sends
		// /tb-show with one code and /tb with two.
		GroupChat.propertySupport.firePropertyChange("AUCTION_ENABLED", false, true);
		click(box, "button:1", LEFT);
		assertEquals("/tb-show sid~sbox: :-)", lastLine());
		click(box, "smi:A:lol", LEFT | CTRL);
		click(box, "button:1", LEFT);
		assertEquals("/tb sid~sbox", lastLine());
		int left = sprite(box, "buttons").getLocationOnStage().x;
		// Buttons 1 to 4 and the favourite button must fit within the 326 px from the left of the
		// buttons group.
		for (String id : new String[] { "button:1", "button:2", "button:3", "button:4", "favorite" }) {
			Rectangle r = sprite(box, id).getBounds();
			assertTrue(id, r.x >= left && r.getMaxX() <= left + 326);
		}
		click(box, "favorite", LEFT);
		assertTrue(lastLine().startsWith("/code +SB "));
	}

	@Test
	public void hoveringWritesTheSmileysInfoInTheStatusBar() throws Exception {
		final SolbeVanSprite box = openBox();
		mouse(box, "smi:A:lol", MouseEvent.MOUSE_MOVED, 0, 0);
		// The status bar shows the name with the count behind it.
		assertTrue(text(box, "statusbar").contains("_Lachen°[96,96,96]° (3x)"));
		onEdt(new Runnable() {
			@Override
			public void run() {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(new KeyEvent(box.stage,
						KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
			}
		});
		// Holding shift switches the status bar to the feature text, here the note that lol has
		// none.
		assertTrue(text(box, "statusbar").contains("Kein Feature ..."));
		Rectangle r = sprite(box, "box").getBounds();
		mouse(box.stage, MouseEvent.MOUSE_MOVED, r.x + 20, r.y + 150, 0, 0);
		assertEquals("", text(box, "statusbar"));

		treat(tab("Std", "l.gif", "Ein sehr langer Name, der in keine Statuszeile dieser Box passen kann", "l", "1"));
		mouse(box, "smi:?:l", MouseEvent.MOUSE_MOVED, 0, 0);
		// A name too long for the bar is cut and ends in ...
		assertTrue(text(box, "statusbar").contains("...°[96,96,96]° (1x)"));
	}
}
