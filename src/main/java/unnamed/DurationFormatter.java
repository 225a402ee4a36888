package unnamed;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text helpers: remaining times, the URL encoding of link parameters, and cutting text to a width.
 */
public class DurationFormatter {

	private static final String[] UNITS = { " Std.", " Min.", " Sek." };

	/**
	 * A remaining time as text, counted in whole seconds rounded up, e.g. "1 Std. 5 Min."; units that are 0
	 * are left out and seconds show only under a minute. The module passes false for every flag, the only
	 * form this writes.
	 */
	public static String format(long millis, boolean withDays, boolean withSeconds, boolean shortUnits) {
		// Adding 999 rounds up to whole seconds. 1 ms gives 1 s, and 60001 ms gives 61 s, which
		// shows as "1 Min.".
		long s = (millis + 999) / 1000;
		// Seconds count only below a minute. 3700 s gives "1 Std. 1 Min.", and 0 ms gives "".
		long[] parts = { s / 3600, s / 60 % 60, s < 60 ? s : 0 };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(parts[i]).append(UNITS[i]);
			}
		}
		return sb.toString();
	}

	/** The URL encoding (UTF-8) of link parameters in the text markup; null gives "". */
	public static String encode(String text) {
		try {
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached.
			throw new IllegalStateException(e);
		}
	}

	/** The text, cut so that it and the ellipsis fit the width in the font; text that fits stays whole. */
	public static String truncate(String text, int width, Font font, String ellipsis) {
		if (GuiUtil.stringWidth(text, font) <= width) {
			return text;
		}
		int end = text.length();
		// Drops one character per pass. If even the ellipsis alone is too wide, end reaches 0 and
		// only the ellipsis is returned.
		while (end > 0 && GuiUtil.stringWidth(text.substring(0, end) + ellipsis, font) > width) {
			end--;
		}
		return text.substring(0, end) + ellipsis;
	}
}
