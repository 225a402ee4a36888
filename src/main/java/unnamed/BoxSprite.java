/*
 * A sized sprite drawn either with a fill and border colour or with an image box. The image box
 * constructor leaves both colours null, and a click runs the function given to setClickCommand.
 */
package unnamed;

import ani.Sprite;

import base.ImageBox;

import java.awt.Color;

/**
 * A filled box, drawn in two colours or by an image box.
 */
public class BoxSprite extends Sprite {
	private Color fill;
	private Color border;
	private ImageBox background;

	public BoxSprite(int z, String id, int w, int h, Color fill, Color border) {
		super(z, id);
		this.fill = fill;
		this.border = border;
		setSize(w, h);
	}

	public BoxSprite(int z, String id, int w, int h, ImageBox background) {
		this(z, id, w, h, null, null);
		this.background = background;
	}

	public void setBackground(ImageBox background) {
		this.background = background;
	}

	public void setClickCommand(String command) {
		setClickFunction(command);
	}
}
