/* Stand-in for the chat client that loads this module: takes the "/cmd arg" lines typed in a window. */
package base;

import java.awt.Frame;

public interface AppletCommandObserver {
	boolean handle(String command, String argument, String target, Frame receivingFrame, String params);
}
