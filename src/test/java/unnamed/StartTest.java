/*
 * Checks loading alone: Host's load has already sent one tab list request, a second init on the
 * same server and channel returns false, and the first channel button added runs /sb-open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import base.channelButtons.ChannelButtonData;

import java.util.Hashtable;

import org.junit.Test;

public class StartTest extends Host {

	@Test
	public void loadingAsksForTheTabsOnceAndAddsTheChannelButton() throws Exception {
		assertEquals(1, sent("REQUEST_SB_TABS").size());
		assertFalse(new solbevan.SolbeVanModule().init("SolbeVan", server, channel, null, new Hashtable<String, Object>()));
		ChannelButtonData button = server.getChannelButtonManager().buttons.get(0);
		assertEquals("/sb-open", button.getCommand());
	}
}
