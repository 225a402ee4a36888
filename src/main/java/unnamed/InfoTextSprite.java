/*
 * A hint sprite whose size is worked out from its text split at "#", its font size and its
 * padding.
 */
package unnamed;

import ani.Sprite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * A hint text of several lines ("#" separates them), sized to its text and padding.
 */
public class InfoTextSprite extends Sprite {
	private final int fontSize;
	private String text;
	private int padding;
	private int displayTime;
	private int maxLines = Integer.MAX_VALUE;

	public InfoTextSprite(String id, int z, String text, String fontName, int fontSize, int style, Color textColor,
			Color background, int maxWidth, int offset) {
		super(z, id);
		this.text = text;
		this.fontSize = fontSize;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	@Override
	protected Dimension getContentSize() {
		Font font = GuiUtil.getFont(false, false, fontSize);
		// split drops trailing empty parts, so "a#" counts as one line, while "" still counts as
		// one line.
		String[] lines = text.split("#");
		int w = 0;
		for (String line : lines) {
			w = Math.max(w, GuiUtil.stringWidth(line, font));
		}
		// Width is the widest line plus padding on both sides; height is font size plus 4 per
		// line, up to maxLines, plus both paddings: "a#bb" at size 12 with padding 5 is 2 * 16 +
		// 10 = 42 high.
		return new Dimension(w + 2 * padding, Math.min(lines.length, maxLines) * (fontSize + 4) + 2 * padding);
	}
}
