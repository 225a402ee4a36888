/*
 * Stand-in for the sprite engine of the chat client that loads this module: lays out the sprites of a group
 * left to right, each by its centre, in the layout's width and height; sprites whose widths sum past that
 * width are narrowed in proportion.
 */
package ani.layout;

import ani.AnimationStep;
import ani.Sprite;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.Vector;

public class MultiLayout extends ComponentAdapter {
	private final int width, height;
	private final List<Sprite> sprites = new Vector<Sprite>();

	public MultiLayout(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void add(Sprite sprite, Object[] constraints) {
		sprites.add(sprite);
	}

	public void removeAll() {
		sprites.clear();
	}

	public void doLayout() {
		int sum = 0;
		for (Sprite s : sprites) {
			sum += s.getWidth();
		}
		int x = 0;
		for (Sprite s : sprites) {
			if (sum > width) {
				s.setSize(s.getWidth() * width / sum, -1);
			}
			s.addAnimationStep(new AnimationStep(x + s.getWidth() / 2, height / 2));
			x += s.getWidth();
		}
	}

	@Override
	public void componentResized(ComponentEvent e) {
		doLayout();
	}
}
