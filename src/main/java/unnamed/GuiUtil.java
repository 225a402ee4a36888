package unnamed;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * Event queue and font helpers.
 */
public class GuiUtil {
	public static boolean debugMode = false;

	private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

	public static void invokeLater(Runnable r) {
		EventQueue.invokeLater(r);
	}

	public static void runLater(Runnable r) {
		invokeLater(r);
	}

	public static Font getFont(boolean bold, boolean italic, int size) {
		return new Font(Font.SANS_SERIF, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
	}

	static int stringWidth(String text, Font font) {
		return (int) Math.ceil(font.getStringBounds(text, RENDER_CONTEXT).getWidth());
	}
}
