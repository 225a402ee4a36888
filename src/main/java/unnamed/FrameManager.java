/*
 * Registry of the module's open frames, held in a synchronized Vector. Each added frame is taken
 * out again when its window closed event fires.
 */
package unnamed;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the module's open frames.
 */
public class FrameManager {
	private static final List<Frame> frames = new Vector<Frame>();

	public static void addFrame(final Frame frame) {
		frames.add(frame);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				frames.remove(frame);
			}
		});
	}
}
