/* Stand-in for the sprite engine of the chat client that loads this module: a sprite holding a text panel. */
package ani;

import base.TextPanel;
import base.module.Server;

public class TextPanelSprite extends Sprite {
	private final TextPanel panel = new TextPanel();
	private boolean autoAdjustHeight;

	public TextPanelSprite(int z, Server server, String id, int w, int h, boolean transparent, int padding,
			int maxLines, boolean links) {
		super(z, id);
		setSize(w, h);
	}

	public TextPanel getPanel() {
		return panel;
	}

	public void setDragging(boolean b) {
		panel.setDragging(b);
	}

	public void setScrolling(boolean b) {
		panel.setScrolling(b);
	}

	public void setAutoAdjustHeight(boolean b) {
		autoAdjustHeight = b;
	}

	public void clearTextPanel() {
		panel.clear();
	}

	public void print(String s) {
		panel.print(s);
	}
}
