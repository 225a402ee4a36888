package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Dimension;
import java.util.Set;

/**
 * A picture with a hover picture that runs its click function when clicked; without a set size it takes the
 * size of its picture.
 */
public class ButtonSprite extends Sprite {
	private KImage image;
	private KImage hoverImage;

	public ButtonSprite(int z, String id, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		super(z, id);
		this.image = image;
		this.hoverImage = hoverImage;
		setClickFunction(clickFunction);
	}

	public ButtonSprite(int z, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		this(z, null, image, hoverImage, pressedImage, clickFunction);
	}

	public void setImage(KImage image) {
		this.image = image;
	}

	public void setHoverImage(KImage hoverImage) {
		this.hoverImage = hoverImage;
	}

	public void setPreferredSize(int w, int h) {
		setSize(w, h);
	}

	@Override
	protected Dimension getContentSize() {
		// Without a set size, the normal picture gives the size. A missing picture, or one not yet
		// loaded, gives 0 x 0.
		return GuiUtil.sizeOf(image);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getAllImagesInUse(Set images) {
		// Both pictures are added even when null. spriteAdded skips the null entries.
		images.add(image);
		images.add(hoverImage);
	}
}
