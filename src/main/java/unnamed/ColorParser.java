/*
 * Turns a color string into an int. Named colors, matched case-insensitively, come from a fixed
 * table. Any other string is read as a signed integer literal in decimal, octal, hex or
 * '#'-prefixed hex. Null, empty or unparsable input yields -1.
 */
package unnamed;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess"})
final class ColorParser {
	private static final HashMap<String, Integer> colorNames = new HashMap<String, Integer>();

	static {
		colorNames.put("black", Color.BLACK);
		colorNames.put("darkgray", 0xFF444444);
		colorNames.put("gray", Color.GRAY);
		colorNames.put("lightgray", 0xFFCCCCCC);
		colorNames.put("white", Color.WHITE);
		colorNames.put("red", Color.RED);
		colorNames.put("green", Color.GREEN);
		colorNames.put("blue", Color.BLUE);
		colorNames.put("yellow", Color.YELLOW);
		colorNames.put("cyan", Color.CYAN);
		colorNames.put("magenta", 0xFFFF00FF);
		colorNames.put("aqua", 0xFF00FFFF);
		colorNames.put("fuchsia", 0xFFFF00FF);
		colorNames.put("darkgrey", Color.DKGRAY);
		colorNames.put("grey", Color.GRAY);
		colorNames.put("lightgrey", Color.LTGRAY);
		colorNames.put("lime", 0xFF00FF00);
		colorNames.put("maroon", 0xFF800000);
		colorNames.put("navy", 0xFF000080);
		colorNames.put("olive", 0xFF808000);
		colorNames.put("purple", 0xFF800080);
		colorNames.put("silver", 0xFFC0C0C0);
		colorNames.put("teal", 0xFF008080);
	}

	@ColorInt
	public static int parseColor(final String colorString) {
		// Names are lower-cased with Locale.ROOT so "Red" and "RED" match whatever the device
		// locale is.
		Integer color = colorString != null ? colorNames.get(colorString.toLowerCase(Locale.ROOT)) : null;
		if (color != null) {
			return color;
		}

		color = -1;

		if (colorString == null || colorString.isEmpty()) {
			return color;
		}

		try {
			final String val = colorString.toString();
			int base = 10;
			int i = 0;

			int sign = +1;
			int length = val.length();

			// After an optional '-', a lone "0" returns 0, "0x" or "0X" selects base 16, any other
			// leading 0 selects base 8, and '#' selects base 16. For example, "010" gives 8,
			// "-0x10" gives -16 and "#1F" gives 31.
			if ('-' == val.charAt(i)) {
				sign = -1;
				i++;
			}

			if ('0' == val.charAt(i)) {
				//Quick check for a zero by itself
				if (i == (length - 1)) {
					return 0;
				}

				final char c = val.charAt(i + 1);

				if ('x' == c || 'X' == c) { //check for hex
					i += 2;
					base = 16;
				} else { //check for octal
					i++;
					base = 8;
				}
			} else if ('#' == val.charAt(i)) {
				i++;
				base = 16;
			}

			// parseInt throws NumberFormatException for an empty remainder such as "0x" or for
			// digits not valid in the chosen base, and the catch turns that into -1.
			color = sign * Integer.parseInt(val.substring(i), base);
		} catch (final NumberFormatException nfe) {
			color = -1;
		}

		return color;
	}
}
