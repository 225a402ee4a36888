package unnamed;

import ani.Stage;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

/**
 * Scrolls the content by its scroll bar's unit increment per wheel notch, while the bar is enabled.
 */
public class ContentWheelHandler implements MouseWheelListener {
	private final JScrollBar scrollBar;
	private final Stage stage;

	public ContentWheelHandler(JScrollBar scrollBar, Stage stage) {
		this.scrollBar = scrollBar;
		this.stage = stage;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (scrollBar.isEnabled()) {
			// Rotation is negative when the wheel turns away from the user. Two notches toward the
			// user with an increment of 46 scroll 92 px, and JScrollBar keeps the value in its
			// range.
			scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * scrollBar.getUnitIncrement());
			stage.repaint();
		}
	}
}
