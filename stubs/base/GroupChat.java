/* Stand-in for the chat client that loads this module: the client's shared window events, debug output, frame sizing. */
package base;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeSupport;

public class GroupChat {
	public static final PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);

	/** Prints debug lines when the system property chat.debug is true. */
	public static void debug(String s) {
		if (Boolean.getBoolean("chat.debug")) {
			System.err.println(s);
		}
	}

	public static void setInnerMinSize(Window w, int width, int height) {
		w.setMinimumSize(outer(w, width, height));
	}

	public static void setInnerSize(Frame f, int width, int height) {
		f.setSize(outer(f, width, height));
		f.validate();
	}

	private static Dimension outer(Window w, int width, int height) {
		Insets i = w.getInsets();
		return new Dimension(width + i.left + i.right, height + i.top + i.bottom);
	}

	public static Point getLocationOnScreen(MouseEvent e) {
		return e.getLocationOnScreen();
	}
}
