import base.GroupFrame;
import base.module.Protocol;
import base.module.Server;

import java.awt.EventQueue;
import java.util.Hashtable;

import unnamed.DemoStage;

/**
 * The start: plays the chat client's part with the stand-ins in stubs/. It opens a group chat window on a
 * server, loads the smiley box module into it as the client does, hands it the server's answers and opens
 * the box. Lines typed into the window's input line reach the module's commands; what the module sends is
 * printed. With the argument "demo" it puts the demo stage on the window instead.
 */
public class SolbeVanExample {

	public static void main(String[] args) throws Exception {
		final Server server = new Server("Gast");
		final GroupFrame channel = new GroupFrame(server, "Lobby");
		// Only an exact first argument "demo" switches to the demo stage. Any other argument runs
		// the module.
		final boolean demo = args.length > 0 && "demo".equals(args[0]);
		final solbevan.SolbeVanModule module = new solbevan.SolbeVanModule();
		// Both branches run on the event queue, and main blocks until they finish, so the protocol
		// calls below find the module set up.
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				channel.setVisible(true);
				if (demo) {
					channel.getTextPanel().addSprite(new DemoStage(channel, server, new Hashtable<String, Object>()));
				} else {
					module.init("SolbeVan", server, channel, null, new Hashtable<String, Object>());
				}
			}
		});
		if (demo) {
			return;
		}
		// Lets the work the module queued during init run before the tab list is handed in.
		waitForQueue();
		// Tab names and display names are paired by their position in the two arrays.
		Protocol tabs = new Protocol("SB_TABS").addToArray("TAB_NAME", "Standard").addToArray("TAB_NAME", "Favs");
		treat(module, tabs.addToArray("TAB_DISPLAY_NAME", "Standard").addToArray("TAB_DISPLAY_NAME", "Favoriten"));
		// The box is opened through the typed command, after the tab list has been handed in.
		channel.input.setText("/sb-show");
		channel.send();
		waitForQueue();
		Protocol tab = new Protocol("SB_TAB").set("TAB_NAME", "Standard").set("ADVERTISEMENT", "Neue Smileys im Shop!");
		tab.addToArray("SMILEY", smiley("Lachen", "A", "sec", 20));
		tab.addToArray("SMILEY", smiley("sm_lol.gif", "Lachen", "lol", 3));
		tab.addToArray("SMILEY", smiley("sm_wink.gif", "Zwinkern", "wink", 1));
		tab.addToArray("SMILEY", smiley("sm_cool.gif", "Cool", "cool", 2));
		treat(module, tab);
	}

	private static Protocol smiley(String image, String name, String replacement, int amount) {
		return new Protocol("SMILEY").set("IMAGE", image).set("NAME", name).set("REPLACEMENT", replacement).set("AMOUNT",
				amount);
	}

	/**
	 * Every answer is followed by a wait, so the next call sees what this one queued.
	 */
	private static void treat(solbevan.SolbeVanModule module, Protocol p) throws Exception {
		module.treat(p);
		waitForQueue();
	}

	/** Lets the module's queued work on the event queue run. */
	private static void waitForQueue() throws Exception {
		// An empty invokeAndWait returns only after every earlier event has run. Three rounds also
		// give turns to work that queues further work.
		for (int i = 0; i < 3; i++) {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
}
