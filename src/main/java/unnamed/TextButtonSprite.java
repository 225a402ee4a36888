package unnamed;

import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Color;
import java.awt.Dimension;

/**
 * A button with a caption on a picture, as wide as its caption and margins. Its pictures come from the server
 * that was attached last.
 */
public class TextButtonSprite extends Sprite {
	/**
	 * Shared by all buttons. attach must run before the first button is made, because the
	 * constructor reads it.
	 */
	private static Server server;

	private final String caption;
	private final int fontSize;
	private final int margin;
	private final int buttonHeight;
	private final KImage image, hoverImage;

	public static void attach(Server s) {
		server = s;
	}

	public TextButtonSprite(int z, String id, String image, String hoverImage, int h, int margin, String caption,
			int fontSize, Color textColor, Color shadowColor, String clickFunction) {
		super(z, id);
		// A later attach affects only buttons made after it; existing buttons keep their pictures.
		this.image = server.getImageFromCacheOrInitAsyncLoading(image, null);
		this.hoverImage = server.getImageFromCacheOrInitAsyncLoading(hoverImage, null);
		this.buttonHeight = h;
		this.margin = margin;
		this.caption = caption;
		this.fontSize = fontSize;
		setClickFunction(clickFunction);
	}

	@Override
	protected Dimension getContentSize() {
		// Width is the caption plus a margin on each side plus a fixed 16: a 50 px caption with
		// margin 6 gives 78.
		return new Dimension(GuiUtil.stringWidth(caption, GuiUtil.getFont(true, false, fontSize)) + 2 * margin + 16,
				buttonHeight);
	}
}
