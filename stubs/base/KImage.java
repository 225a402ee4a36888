/*
 * Stand-in for the chat client that loads this module: a picture loaded by name. There is no art, so each one
 * holds a blank placeholder picture.
 */
package base;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class KImage {
	private final String name;
	private final Image image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

	public KImage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getFrames() {
		return 1;
	}

	public int getHeight(ImageObserver observer) {
		return image.getHeight(observer);
	}

	public boolean hasProperty(String property) {
		return name.contains("." + property);
	}

	public byte[] getData() {
		return null;
	}

	public Image getImage() {
		return image;
	}
}
