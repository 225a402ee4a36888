/*
 * Tests of the smiley box as the chat client drives it. Each test feeds server answers, types
 * commands into a chat window's input line or sends mouse events to the box's stage. It then
 * checks the sprites looked up by id (their visible opacity, location and size) and the requests
 * that were sent. Opacity 255 counts as shown and 0 as hidden. The helpers here read the "all"
 * sprite's opacity, the "box" sprite's width and a tab's selection, and drag the left resizer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ani.Sprite;

import base.PrivateFrame;
import base.VoteBox;
import base.module.Protocol;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class BoxTest extends Host {

	private static int opacity(SolbeVanSprite box) {
		return sprite(box, "all").getVisibleOpacity();
	}

	private static int width(SolbeVanSprite box) {
		return sprite(box, "box").getWidth();
	}

	@Test
	public void commandsAndTheWindowButtonOpenAndCloseTheBox() throws Exception {
		treat(tabs("Std"));
		SolbeVanSprite box = box(channel);
		type(channel, "/sb-show");
		assertEquals(255, opacity(box));
		// The shown box sits bottom right: on a stage 640 wide, a box 326 by 282 has its corner at
		// x 314 and at the stage height minus 282.
		assertEquals(new Point(640 - 326, box.stage.getHeight() - 282), sprite(box, "all").getLocationOnStage());
		type(channel, "/sb-hide");
		assertEquals(0, opacity(box));
		type(channel, "/sb-toggle");
		assertTrue(box.isOpen());
		assertNotNull(channel.solbeVanButton);
	}

	@Test
	public void theActivatorOpensAPrivateChatsBox() throws Exception {
		treat(tabs("Std"));
		PrivateFrame chat = new PrivateFrame(server, "Bob");
		flush();
		SolbeVanSprite box = box(chat);
		assertFalse(box.isOpen());
		paint(box);
		click(box, "activator", LEFT);
		assertTrue(box.isOpen());
		assertEquals(255, opacity(box));
		treat(tab("Std", "lol.gif", "Lachen", "lol", "3"));
		click(box, "smi:?:lol", LEFT);
		// Clicking a smiley puts a space and its replacement into that private window's input
		// line.
		assertEquals(" lol", chat.input.getText());
		chat.dispose();
	}

	@Test
	public void theToggleButtonCyclesAndDragsTheDockSide() throws Exception {
		SolbeVanSprite box = openBox();
		int w = box.stage.getWidth(), h = box.stage.getHeight();
		// Each click on togglePos moves the box to the next corner: top right, then top left, then
		// back to bottom right.
		Point[] corners = { new Point(w - 326, 0), new Point(0, 0), new Point(w - 326, h - 282) };
		for (Point corner : corners) {
			click(box, "togglePos", LEFT);
			assertEquals(corner, sprite(box, "all").getLocationOnStage());
		}
		// Pressing togglePos and dragging moves the box to the side near the pointer: near x 10 it
		// goes top left, near w - 10 top right.
		mouse(box, "togglePos", MouseEvent.MOUSE_PRESSED, LEFT, 1);
		mouse(box.stage, MouseEvent.MOUSE_DRAGGED, 10, 10, LEFT, 1);
		assertEquals(new Point(0, 0), sprite(box, "all").getLocationOnStage());
		mouse(box.stage, MouseEvent.MOUSE_DRAGGED, w - 10, 10, LEFT, 1);
		assertEquals(new Point(w - 326, 0), sprite(box, "all").getLocationOnStage());
	}

	/** Drags the left resizer by dx to the left; returns the box's width. */
	private static int dragLeft(SolbeVanSprite box, int dx) throws Exception {
		Rectangle r = sprite(box, "resizerL").getBounds();
		int x = (int) r.getCenterX(), y = (int) r.getCenterY();
		mouse(box.stage, MouseEvent.MOUSE_PRESSED, x, y, LEFT, 1);
		mouse(box.stage, MouseEvent.MOUSE_DRAGGED, x - dx, y, LEFT, 1);
		mouse(box.stage, MouseEvent.MOUSE_RELEASED, x - dx, y, LEFT, 1);
		return width(box);
	}

	@Test
	public void resizingSnapsToWholeColumnsAndRows() throws Exception {
		SolbeVanSprite box = openBox();
		// Widths move in columns of 74. From 326, a 94 pixel drag ends at 474 (two columns), 84
		// more gives 548, and 64 back gives 474 again. A 400 pixel drag ends at 622, four columns
		// above 326.
		assertEquals(474, dragLeft(box, 94));
		assertEquals(474 + 74, dragLeft(box, 84));
		assertEquals(474, dragLeft(box, -64));
		assertEquals(622, dragLeft(box, 400));

		Rectangle r = sprite(box, "resizerT").getBounds();
		mouse(box.stage, MouseEvent.MOUSE_PRESSED, r.x + 100, r.y + 2, LEFT, 1);
		// Dragging the top edge 20 up grows the box to 328 (282 + 46). Dragging it about 100 down
		// ends at 236 (282 - 46), one 46 pixel row less.
		mouse(box.stage, MouseEvent.MOUSE_DRAGGED, r.x + 100, r.y - 18, LEFT, 1);
		assertEquals(328, sprite(box, "box").getHeight());
		mouse(box.stage, MouseEvent.MOUSE_DRAGGED, r.x + 100, r.y + 100, LEFT, 1);
		assertEquals(236, sprite(box, "box").getHeight());
		mouse(box.stage, MouseEvent.MOUSE_RELEASED, r.x + 100, r.y + 100, LEFT, 1);

		r = sprite(box, "resizerL").getBounds();
		// A double press on the left resizer sets the width back to 326 but leaves the height at
		// 236.
		mouse(box.stage, MouseEvent.MOUSE_PRESSED, r.x + 2, r.y + 50, LEFT, 2);
		mouse(box.stage, MouseEvent.MOUSE_RELEASED, r.x + 2, r.y + 50, LEFT, 2);
		assertEquals(326, width(box));
		assertEquals(236, sprite(box, "box").getHeight());
	}

	private static boolean selected(SolbeVanSprite box, String tab) {
		return ((TabSprite) sprite(box, "tab:" + tab)).isSelected();
	}

	@Test
	public void tabsAreSelectedByClickOrCommand() throws Exception {
		SolbeVanSprite box = openBox();
		click(box, "tab:Favs", LEFT);
		assertTrue(selected(box, "Favs"));
		assertFalse(selected(box, "Std"));
		// The second REQUEST_SB_TAB sent carries the clicked tab's name.
		assertEquals("Favs", sent("REQUEST_SB_TAB").get(1).getString("TAB_NAME"));

		type(channel, "/sb-open-tab Std");
		assertTrue(selected(box, "Std"));
		// Going back to Std and naming an unknown tab send no further request, so two are counted;
		// the unknown name leaves the selection unchanged.
		assertTrue(sprite(box, "smi:A:lol") != null);
		type(channel, "/sb-open-tab Nope");
		assertTrue(selected(box, "Std"));
		assertEquals(2, sent("REQUEST_SB_TAB").size());
	}

	@Test
	public void tabsThatDontFitHideBehindTheExpander() throws Exception {
		String[] names = { "Eins", "Zwei", "Tierisches und Lustiges und mehr", "Liebe & Herz" };
		treat(tabs(names));
		type(channel, "/sb-show");
		SolbeVanSprite box = box(channel);
		type(channel, "/sb-open-tab Liebe & Herz");
		int tabsWidth = 0;
		for (String tab : names) {
			// Only the long third name is hidden; the other tabs, including the selected last one,
			// show at 255.
			assertEquals(tab, tab.startsWith("Tier") ? 0 : 255, sprite(box, "tab:" + tab).getVisibleOpacity());
			tabsWidth += sprite(box, "tab:" + tab).getWidth();
		}
		assertEquals(255, sprite(box, "tabExpander").getVisibleOpacity());

		click(box, "tabExpander", LEFT);
		// After the expander is clicked the box fits all tabs plus 50 pixels, yet stays no wider
		// than the stage.
		assertTrue(width(box) >= tabsWidth + 50);
		assertTrue(width(box) <= box.stage.getWidth());
		assertEquals(255, sprite(box, "tab:Tierisches und Lustiges und mehr").getVisibleOpacity());
	}

	@Test
	public void smileysFillRowsAndTheWheelScrolls() throws Exception {
		treat(tabs("Std"));
		type(channel, "/sb-show");
		Protocol p = tab("Std", "lol.gif", "Lachen", "s0", "1");
		for (int i = 1; i < 20; i++) {
			// Replacement "sec" makes a heading instead of a smiley, found later by its name as
			// "sec:B".
			p.addToArray("SMILEY", tab("x", i == 3 ? "Kopf" : "a.gif", "B", i == 3 ? "sec" : "s" + i, "20")
					.getArray("SMILEY").get(0));
		}
		treat(p);
		SolbeVanSprite box = box(channel);
		int y0 = sprite(box, "smi:?:s0").getBounds().y;
		// The smileys before the heading share one row. After the heading, s4 to s7 fill a row,
		// and s8 starts the next row 46 pixels lower.
		assertEquals(y0, sprite(box, "smi:?:s2").getBounds().y);
		int y1 = sprite(box, "smi:B:s4").getBounds().y;
		// The heading lies at least one 46 pixel row below the first row and above the smileys
		// that follow it.
		assertTrue(sprite(box, "sec:B").getBounds().y >= y0 + 46 && y1 > sprite(box, "sec:B").getBounds().y);
		assertEquals(y1, sprite(box, "smi:B:s7").getBounds().y);
		assertEquals(y1 + 46, sprite(box, "smi:B:s8").getBounds().y);
		assertEquals(255, sprite(box, "scrollbar").getVisibleOpacity());

		Rectangle r = sprite(box, "smi:?:s0").getBounds();
		final java.awt.Component stage = box.stage;
		final int x = r.x + 5, y = r.y + 5;
		onEdt(new Runnable() {
			@Override
			public void run() {
				// A single unit-scroll wheel notch over the first smiley.
				stage.dispatchEvent(new java.awt.event.MouseWheelEvent(stage, MouseEvent.MOUSE_WHEEL, 0, 0, x, y, 0,
						false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
			}
		});
		// One notch moves the content up by exactly one 46 pixel row.
		assertEquals(y0 - 46, sprite(box, "smi:?:s0").getBounds().y);
	}

	@Test
	public void anOverlappingVoteBoxClosesTheBoxThenHidesWhenReopened() throws Exception {
		SolbeVanSprite box = openBox();
		VoteBox vote = new VoteBox();
		// A 40 by 40 vote box near the bottom right, where the open box lies.
		vote.setBounds(600, 300, 40, 40);
		channel.setVoteBox(vote);
		base.GroupChat.propertySupport.firePropertyChange("VOTEBOX", null, vote);
		// Sleeps 700 ms so that work delayed after the property change has run before the checks.
		Thread.sleep(700);
		flush();
		assertFalse(box.isOpen());
		assertTrue(vote.isVisible());
		type(channel, "/sb-show");
		assertTrue(box.isOpen());
		// Reopening the box hides the vote box in turn.
		assertFalse(vote.isVisible());
	}
}
