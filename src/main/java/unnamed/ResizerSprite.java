package unnamed;

import base.KImage;

/**
 * An edge of the box that resizes it when dragged.
 */
public class ResizerSprite extends ButtonSprite {
	public ResizerSprite(int z, String id, KImage image, KImage hoverImage, boolean edge, String clickFunction) {
		// Behaves as a button without a pressed picture. The creator sets its cursor and listener.
		super(z, id, image, hoverImage, null, clickFunction);
	}
}
