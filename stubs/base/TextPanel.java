/* Stand-in for the chat client that loads this module: a chat window's text panel. It keeps its sprites and the text printed into it. */
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.List;
import java.util.Vector;

import javax.swing.JScrollBar;

public class TextPanel extends Container {
	private static final long serialVersionUID = 1L;

	/** The panel's scroll bar. */
	public static class Schieber {
		private final JScrollBar bar = new JScrollBar();

		public Component getComponent() {
			return bar;
		}
	}

	/** The panel's content, repainted through a component of its own. */
	public static class Inhalt {
		private Component repaintComponent;

		public void setRepaintComponent(Component c) {
			repaintComponent = c;
		}
	}

	public final Schieber schieber = new Schieber();
	public final Inhalt inhalt = new Inhalt();
	public final List<GraphicalButton> buttons = new Vector<GraphicalButton>();
	private final Vector<Object> sprites = new Vector<Object>();
	private final StringBuilder text = new StringBuilder();
	private Frame parentWindow;
	private boolean bottomFollowing = true, scrolling = true, dragging = true, translucent;
	private Color background;

	@SuppressWarnings("rawtypes")
	public List getSprites() {
		return sprites;
	}

	public void addSprite(ITextPanelSprite sprite) {
		sprites.add(sprite);
	}

	public void removeSprite(ITextPanelSprite sprite) {
		sprites.remove(sprite);
	}

	public synchronized String getText() {
		return text.toString();
	}

	public synchronized void print(String s) {
		text.append(s).append('\n');
	}

	public void print(String s, boolean a, boolean b) {
		print(s);
	}

	public synchronized void clear() {
		text.setLength(0);
	}

	public void clear(boolean a, boolean b) {
		clear();
	}

	public GraphicalButton getButton(int i) {
		return i < buttons.size() ? buttons.get(i) : null;
	}

	public void setParentWindow(Frame f) {
		parentWindow = f;
	}

	public void setBottomFollowingEnabled(boolean b) {
		bottomFollowing = b;
	}

	public void setScrolling(boolean b) {
		scrolling = b;
	}

	public void setDragging(boolean b) {
		dragging = b;
	}

	public void setBackgroundColor(Color c) {
		background = c;
	}

	public void setTranslutientModeEnabled(boolean enabled, boolean debug) {
		translucent = enabled;
	}
}
