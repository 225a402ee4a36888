/* Stand-in for the chat client that loads this module: a named, stretchable picture frame. */
package base;

public class ImageBox {
	private final String name;

	private ImageBox(String name) {
		this.name = name;
	}

	public static ImageBox getInstance(String name, int flags, String dir) {
		return new ImageBox(dir + "/" + name);
	}

	public static ImageBox getInstance(String name) {
		return new ImageBox(name);
	}

	public ImageBox getHoveredImageBox() {
		return new ImageBox(name + "_hover");
	}
}
