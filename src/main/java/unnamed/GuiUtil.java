/*
 * Static helpers for posting to the AWT event queue, building sans-serif fonts and measuring
 * pictures and text.
 */
package unnamed;

import base.KImage;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.font.FontRenderContext;

/**
 * Event queue and font helpers.
 */
public class GuiUtil {
	public static boolean debugMode = false;

	/**
	 * Identity transform with antialiasing and fractional metrics, so measured widths do not
	 * depend on any screen.
	 */
	private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

	public static void invokeLater(Runnable r) {
		EventQueue.invokeLater(r);
	}

	public static void runLater(Runnable r) {
		invokeLater(r);
	}

	public static Font getFont(boolean bold, boolean italic, int size) {
		// Style bits combine: bold and italic give BOLD|ITALIC, and neither gives PLAIN (0).
		return new Font(Font.SANS_SERIF, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
	}

	/** The size of the picture, or none where there is no picture. */
	static Dimension sizeOf(KImage image) {
		Image img = image == null ? null : image.getImage();
		return img == null ? new Dimension() : new Dimension(img.getWidth(null), img.getHeight(null));
	}

	static int stringWidth(String text, Font font) {
		// Rounds the fractional width up, so 40.2 becomes 41 and the text fits in that many
		// pixels.
		return (int) Math.ceil(font.getStringBounds(text, RENDER_CONTEXT).getWidth());
	}
}
