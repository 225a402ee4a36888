/*
 * A tab whose click function is "tab:" followed by its name, so a click reports which tab was hit.
 * Its width is the measured text plus padding, and its height is the height it was given. It holds
 * normal, active and hover picture sets, plus a selected flag that setSelected changes.
 */
package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

/**
 * A tab: its text between a left and a right picture, as wide as the text and its padding unless set. Its
 * click function is "tab:" and its name.
 */
public class TabSprite extends Sprite {
	private final String text;
	private final int fontSize;
	private final int padding;
	private final int tabHeight;
	private boolean selected;
	private boolean removable;
	private double scale = 1;
	private Color textColor;
	private Cursor hoverCursor;
	private final KImage[] images, activeImages, hoverImages;

	public TabSprite(int z, String id, String text, int h, int fontSize, boolean selected, int padding, Color textColor,
			Color shadowColor, KImage[] images, KImage[] activeImages, KImage[] hoverImages, String name) {
		super(z, id);
		this.text = text;
		this.tabHeight = h;
		this.fontSize = fontSize;
		this.selected = selected;
		this.padding = padding;
		this.textColor = textColor;
		this.images = images;
		this.activeImages = activeImages;
		this.hoverImages = hoverImages;
		// The click function uses name, not the shown text, so the two may differ without changing
		// which tab a click names.
		setClickFunction("tab:" + name);
	}

	@Override
	protected Dimension getContentSize() {
		// Padding is added once, not per side: text 50 wide with padding 20 gives a tab 70 wide.
		// The text is measured in the plain font at fontSize.
		return new Dimension(GuiUtil.stringWidth(text, GuiUtil.getFont(false, false, fontSize)) + padding, tabHeight);
	}

	public void setHoverCursor(Cursor hoverCursor) {
		this.hoverCursor = hoverCursor;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}
}
