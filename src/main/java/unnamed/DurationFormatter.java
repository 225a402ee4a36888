package unnamed;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text helpers: remaining times, the URL encoding of link parameters, and cutting text to a width.
 */
public class DurationFormatter {

	private static final String[] UNITS = { " Tg.", " Std.", " Min.", " Sek." };

	private static final String[] SHORT_UNITS = { "d", "h", "m", "s" };

	/**
	 * A remaining time as text, counted in whole seconds rounded up, e.g. "1 Std. 5 Min."; units that are 0
	 * are left out. Seconds show under a minute, or always with withSeconds; days are counted apart only
	 * with withDays; shortUnits writes "1h 5m".
	 */
	public static String format(long millis, boolean withDays, boolean withSeconds, boolean shortUnits) {
		long s = (millis + 999) / 1000;
		long[] parts = { withDays ? s / 86400 : 0, withDays ? s / 3600 % 24 : s / 3600, s / 60 % 60, s % 60 };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] > 0 && (i < 3 || withSeconds || s < 60)) {
				sb.append(sb.length() > 0 ? " " : "").append(parts[i]).append((shortUnits ? SHORT_UNITS : UNITS)[i]);
			}
		}
		return sb.toString();
	}

	/** The URL encoding (UTF-8) of link parameters in the text markup; null gives "". */
	public static String encode(String text) {
		try {
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text, cut so that it and the ellipsis fit the width in the font; text that fits stays whole. */
	public static String truncate(String text, int width, Font font, String ellipsis) {
		if (GuiUtil.stringWidth(text, font) <= width) {
			return text;
		}
		int end = text.length();
		while (end > 0 && GuiUtil.stringWidth(text.substring(0, end) + ellipsis, font) > width) {
			end--;
		}
		return text.substring(0, end) + ellipsis;
	}
}
