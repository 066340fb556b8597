/*
 * Holds a widget style preset and stores it in SharedPreferences under keys prefixed with the
 * preset number. The three colors are saved as one hex string joined by '|', the flags as an int,
 * and six small style values packed into one int. loadFrom reads them back, falls back to color
 * resources for missing or unparsable colors, and calls applyDefaults when no flags were saved.
 * Subclasses extend saveTo, loadFrom, applyDefaults and removeLegacyKeys, calling the parent
 * version.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lanvobex.audioplayer.widgetpackcommon.R;

import java.util.ArrayList;
import java.util.List;

public class StyleSettings implements Cloneable {

	/* Persistent values */ public int primaryColor;
	/* Persistent values */ public int textColor;
	/* Persistent values */ public int shadowColor;
	/* Persistent values */ public int flags;

	/* Style values */ public int colorStyle;
	/* Style values */ public int borderStyle;
	/* Style values */ public int shapeStyle;
	/* Style values */ public int fontStyle;
	/* Style values */ public int shadowAlpha;
	/* Style values */ public int alpha;

	/* Runtime */ public boolean dirty;

	public String name, presetName;

	@Override
	public String toString() {
		return name;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy keeps every field value but starts with dirty cleared.
		StyleSettings clone = (StyleSettings) super.clone();
		clone.dirty = false;
		return clone;
	}

	public void saveTo(SharedPreferences.Editor e, int presetN) {
		// Old keys are removed in the same editor, so they disappear when the new values are
		// committed.
		removeLegacyKeys(e, presetN);

		{
			// For example, 0xff112233, 0xffffffff and 0x80000000 are stored as
			// "ff112233|ffffffff|80000000".
			String treeStr = Integer.toHexString(primaryColor) + '|' + Integer.toHexString(textColor) + '|' + Integer.toHexString(shadowColor);
			e.putString(presetN + "colors", treeStr);
		}

		e.putInt(presetN + "flags", flags);
		// Bits 0-3 hold colorStyle, 4-7 borderStyle, 8-11 fontStyle, 12-15 shapeStyle, 16-23
		// shadowAlpha and 24-31 alpha. Larger values are cut by the masks, and an alpha of 0xff
		// makes the stored int negative.
		int pack = 0;
		pack |= (colorStyle & 0xf) << 0;
		pack |= (borderStyle & 0xf) << 4;
		pack |= (fontStyle & 0xf) << 8;
		pack |= (shapeStyle & 0xf) << 12;
		pack |= (shadowAlpha & 0xff) << 16;
		pack |= (alpha & 0xff) << 24;
		e.putInt(presetN + "style_bits", pack);
	}

	public void loadFrom(Context context, SharedPreferences sp, int presetN) {
		// -1 marks a preset that was never saved; a saved flags value of -1 is treated the same
		// way.
		flags = sp.getInt(presetN + "flags", -1);
		// A missing key gives "", which splits into one empty string; parsing that fails, so every
		// color comes from its resource.
		List<String> colorsL = splitSimple(sp.getString(presetN + "colors", ""), "|");
		Resources res = context.getResources();
		primaryColor = colorOrDefault(colorsL, 0, res, R.color.default_primary_color);
		textColor = colorOrDefault(colorsL, 1, res, R.color.default_secondary_color);
		shadowColor = colorOrDefault(colorsL, 2, res, R.color.default_shadow_color);

		// Unpacks with the same shifts and masks saveTo used; masking after each shift strips the
		// sign bits that >> copies down when alpha is 0x80 or more.
		int pack = sp.getInt(presetN + "style_bits", 0);
		colorStyle = (pack >> 0) & 0xf;
		borderStyle = (pack >> 4) & 0xf;
		fontStyle = (pack >> 8) & 0xf;
		shapeStyle = (pack >> 12) & 0xf;
		shadowAlpha = (pack >> 16) & 0xff;
		alpha = (pack >> 24) & 0xff;

		// The defaults overwrite the style values just unpacked but keep the colors as loaded.
		if (flags == -1) { // not initialized yet
			applyDefaults(context, sp, presetN);
		}
	}

	protected void applyDefaults(Context context, SharedPreferences sp, int presetN) {
		colorStyle = 1;

		shapeStyle = 3;
		borderStyle = 3;
		fontStyle = 4;
		shadowAlpha = 0;
		alpha = 0xff;
		// Bits 4 and 9, which is 0x210.
		flags = (1 << 9) | (1 << 4);
	}

	protected void removeLegacyKeys(SharedPreferences.Editor e, int presetN) {
		e.remove(presetN + "color");
		e.remove(presetN + "shadow");
	}

	/**
	 * Parsing as a long and then narrowing lets colors above 0x7fffffff, such as "ff112233", come
	 * back as the negative int that toHexString started from; Integer.parseInt would reject them.
	 */
	private static int colorOrDefault(List<String> lst, int k, Resources res, int defResId) {
		if (lst.size() > k) {
			String s = lst.get(k);
			try {
				return (int) Long.parseLong(s, 16);
			} catch (NumberFormatException e) {
				// ignored
			}
		}
		return res.getColor(defResId);
	}

	/**
	 * Splits on each occurrence of s and keeps empty pieces, so "a||b" gives [a, "", b] and ""
	 * gives [""]; the list has at least one element.
	 */
	private static List<String> splitSimple(String str, String s) {
		int sLen = s.length();
		List<String> ret = new ArrayList<>(5);
		while (true) {
			int pos = str.indexOf(s);
			if (pos == -1) {
				ret.add(str);
				break;
			}
			ret.add(str.substring(0, pos));
			str = str.substring(pos + sLen);
		}
		return ret;
	}

}
