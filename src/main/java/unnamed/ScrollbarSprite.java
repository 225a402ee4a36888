package unnamed;

import ani.Sprite;
import ani.Stage;

import java.awt.Component;

/**
 * A sprite that shows a scroll bar component on the stage.
 */
public class ScrollbarSprite extends Sprite {
	/**
	 * Returned as it is. Callers cast it to JScrollBar.
	 */
	private final Component scrollBar;
	private boolean horizontal;

	public ScrollbarSprite(int z, Stage stage, String id, int w, int h, Component scrollBar) {
		super(z, id);
		this.scrollBar = scrollBar;
		setSize(w, h);
	}

	public Component getScrollBar() {
		return scrollBar;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}
}
