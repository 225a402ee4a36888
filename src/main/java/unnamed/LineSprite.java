package unnamed;

import ani.Sprite;

import base.KImage;

/**
 * A line drawn from a left, a middle and a right picture.
 */
public class LineSprite extends Sprite {
	private final KImage[] images;

	public LineSprite(int z, String id, KImage[] images, int w, int h) {
		super(z, id);
		this.images = images;
		setSize(w, h);
	}

	public LineSprite(int z, String id, KImage left, KImage middle, KImage right, int w, int h) {
		// The three pictures are kept in left, middle, right order.
		this(z, id, new KImage[] { left, middle, right }, w, h);
	}
}
