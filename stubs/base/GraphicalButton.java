/* Stand-in for the chat client that loads this module: a button in a text panel's text. */
package base;

public class GraphicalButton {
	private final String metaTag;

	public GraphicalButton(String metaTag) {
		this.metaTag = metaTag;
	}

	public String getMetaTag() {
		return metaTag;
	}

	public void setImageBoxes(ImageBox image, ImageBox hover, ImageBox pressed) {
	}
}
