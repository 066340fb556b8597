package common;

import android.preference.Preference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Text joins and the dp-to-pixel conversion of the preferences, under the names their callers use.
 */
public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * @return dp in pixels for the preference's display, rounded
	 */
	public static int dpToPx(Preference pref, int dp) {
		return Math.round(dp * pref.getContext().getResources().getDisplayMetrics().density);
	}

	public static int toDp(Preference pref, int dp) {
		return dpToPx(pref, dp);
	}

	public static int resolveDp(Preference pref, int dp) {
		return dpToPx(pref, dp);
	}

	public static int toPixels(Preference pref, int dp) {
		return dpToPx(pref, dp);
	}

	public static int getDp(Preference pref, int dp) {
		return dpToPx(pref, dp);
	}

	public static String concat(Object... parts) {
		return buildMessage(parts).toString();
	}

	public static String concat3(Object a, Object b, Object c) {
		return concat(a, b, c);
	}

	public static String wrap(Object prefix, Object text, Object suffix) {
		return concat(prefix, text, suffix);
	}

	/**
	 * Appends the parts to sb and returns the whole text of sb.
	 */
	public static String appendTo(StringBuilder sb, Object a, Object b) {
		return sb.append(a).append(b).toString();
	}

	/**
	 * @return a new builder holding the parts, for the caller to append more
	 */
	public static StringBuilder buildMessage(Object... parts) {
		final StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb;
	}

	public static CharSequence withColor(int color, CharSequence text) {
		if (text == null) return null;
		final SpannableString s = new SpannableString(text);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public static boolean hasDragInfo(Object dragInfo) {
		return dragInfo != null;
	}
}
