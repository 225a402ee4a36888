/*
 * Drives the module with server messages and checks the requests it sends back and how the box
 * shows the answers. Host loads the module before each test; treat hands over a message and lets
 * queued event work run, and sent reads the requests from server.log. Some tests use a bare
 * SideBarManager with no window.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ani.TextPanelSprite;

import base.GroupFrame;
import base.PrivateFrame;
import base.module.Protocol;
import base.module.Server;

import java.awt.Point;
import java.util.Hashtable;

import org.junit.Test;

public class ServerTalkTest extends Host {

	@Test
	public void windowsOpenBeforeLoadingGetABoxThePrivateOneClosed() throws Exception {
		Server other = new Server("Gast");
		GroupFrame group = new GroupFrame(other, "Lobby");
		PrivateFrame chat = new PrivateFrame(other, "Bob");
		new solbevan.SolbeVanModule().init("SolbeVan", other, group, null, new Hashtable<String, Object>());
		flush();
		assertNotNull(box(group));
		assertFalse(box(chat).isOpen());
		chat.dispose();
	}

	@Test
	public void tabListOpensAndDocksTheBoxAndANewNickAsksAgain() throws Exception {
		treat(tabs("Std", "Favs").addToArray("TAB_DISPLAY_NAME", "Standard").addToArray("TAB_DISPLAY_NAME", "Favoriten")
				.set("OPEN_ON_LOAD", true).set("BOX_POSITION", 1));
		SolbeVanSprite box = box(channel);
		assertTrue(box.isOpen());
		assertNotNull(sprite(box, "tab:Std"));
		assertNotNull(sprite(box, "tab:Favs"));
		assertEquals("Standard", module.manager.getAlias("STD"));
		// BOX_POSITION 1 docks the box at the right: the all sprite sits at the stage width minus
		// 326 and at the top, so an 800 wide stage gives (474, 0).
		assertEquals(new Point(box.stage.getWidth() - 326, 0), sprite(box, "all").getLocationOnStage());

		// Waits out the request throttle so a second tab list request can go out.
		Thread.sleep(1100);
		server.setNick("Neu");
		// After a nick change, a reloaded module asks for the tabs again; Host's load sent the
		// first request.
		new solbevan.SolbeVanModule().init("SolbeVan", server, channel, null, null);
		assertEquals(2, sent("REQUEST_SB_TABS").size());
		assertFalse(module.manager.isTabsLoaded());
	}

	@Test
	public void tabContentsAreAskedForCachedAndShown() throws Exception {
		SolbeVanSprite box = openBox();
		assertEquals("Std", sent("REQUEST_SB_TAB").get(0).getString("TAB_NAME"));
		// The Kopf/A/sec group at the head of the entries puts the smileys after it in section A,
		// and keys join section and replacement.
		SideBarEntry lol = module.manager.getEntry("A:lol");
		assertEquals("A", lol.section);
		assertNotNull(sprite(box, "smi:A:wink"));

		// Sending the tab again updates the cached entry in place (count 3 to 5) and drops smileys
		// no longer listed.
		treat(tab("Std", "Kopf", "A", "sec", "20", "lol.gif", "Lachen", "lol", "5").set("ADVERTISEMENT", "Neu im Shop"));
		assertSame(lol, module.manager.getEntry("A:lol"));
		assertEquals(5, lol.count);
		assertNull(sprite(box, "smi:A:wink"));
		assertTrue(((TextPanelSprite) sprite(box, "advertisement")).getPanel().getText().contains("Neu im Shop"));

		// Favs has no section group, so its smileys take section ?; it is cached, but the box
		// stays on Std.
		treat(tab("Favs", "x.gif", "X", "x", "1"));
		assertNotNull(module.manager.getTab("Favs"));
		assertNull(sprite(box, "smi:?:x"));
		assertNotNull(sprite(box, "smi:A:lol"));
	}

	@Test
	public void invalidatedTabsAreAskedForAgain() throws Exception {
		openBox();
		treat(tab("Favs", "x.gif", "X", "x", "1"));
		Thread.sleep(1100);
		treat(new Protocol("SB_INVALIDATE").set("TAB_NAME", "Std"));
		assertEquals(2, sent("REQUEST_SB_TAB").size());
		assertNotNull(module.manager.getTab("Favs"));

		// Without TAB_NAME, every cached tab is dropped.
		treat(new Protocol("SB_INVALIDATE"));
		assertNull(module.manager.getTab("Favs"));
	}

	@Test
	public void aRunningCooldownGivesTheRemainingTime() throws Exception {
		Protocol p = tab("Std", "lol.gif", "Lachen", "lol", "1", "cool.gif", "Cool", "cool", "1");
		// SMILEY_INDEX 1 is cool, counting from 0; 90000 ms reads as 1 Min., so part minutes are
		// left off.
		treat(p.addToArray("SMILEY_SPECIAL", new Protocol("S").set("SMILEY_INDEX", 1).set("FEATURE_CMD", "/boom")
				.set("FEATURE_NAME", "Boom").set("FEATURE_COOLDOWN", 90000L)));
		SideBarEntry cool = module.manager.getEntry("?:cool");
		assertEquals("1 Min.", cool.getRemainingText());
		assertEquals("/boom", cool.feature);
		assertEquals("Boom", cool.featureName);

		cool.start(0);
		assertNull(cool.getRemainingText());
	}

	@Test
	public void requestsAreThrottledPerTabAndApartForTheTabList() {
		Server s = new Server("Gast");
		SideBarManager m = new SideBarManager(s);
		// A repeat for the same tab within the throttle sends nothing, but each tab name and the
		// tab list are throttled apart.
		m.getTab("A");
		m.getTab("A");
		m.getTab("B");
		m.getTabNames();
		assertTrue(m.getTabNames().isEmpty());
		assertEquals("[REQUEST_SB_TAB {TAB_NAME=A}, REQUEST_SB_TAB {TAB_NAME=B}, REQUEST_SB_TABS {TAB_NAME=null}]",
				s.log.toString());
	}

	@Test
	public void hashesCoverNullEmptyAndOrder() {
		SideBarManager m = new SideBarManager(new Server("Gast"));
		SideBarEntry a = new SideBarEntry("a", "a.gif", "a", (byte) 1, false);
		SideBarEntry b = new SideBarEntry("b", "b.gif", "b", (byte) 1, false);
		// Null gives 0 and empty gives 1, and swapping two entries changes the hash.
		assertEquals(0, m.computeHash(null, false));
		assertEquals(1, m.computeHash(new SideBarEntry[0], false));
		assertFalse(m.computeHash(new SideBarEntry[] { a, b }, false) == m.computeHash(new SideBarEntry[] { b, a }, false));
	}

	@Test
	public void pathSegmentsDropTheFreezePart() {
		// Splits at <>; the path form drops .freezeX, so a.freezeX.gif gives a.gif.
		SideBarEntry e = new SideBarEntry("a", "a.freezeX.gif<>b.gif", "a", (byte) 1, false);
		assertEquals("[a.gif, b.gif]", java.util.Arrays.toString(e.getPathSegments()));
		assertEquals("[a.freezeX.gif, b.gif]", java.util.Arrays.toString(e.getRawSegments()));
	}

	@Test
	public void unknownKeysGiveTheErrorEntry() {
		assertSame(SideBarManager.errorEntry, new SideBarManager(new Server("Gast")).getEntry("A:nix"));
	}
}
