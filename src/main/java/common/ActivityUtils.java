package common;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/**
 * Html text for the screens and preferences, under the names their callers use.
 */
public final class ActivityUtils {
	private ActivityUtils() {
	}

	/**
	 * @param flags the Html.FROM_HTML_* flags
	 */
	public static Spanned formatHtml(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return Html.fromHtml(source, flags, imageGetter, tagHandler);
	}

	public static Spanned fromHtml(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return formatHtml(context, source, flags, imageGetter, tagHandler);
	}

	public static Spanned toSpanned(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return formatHtml(context, source, flags, imageGetter, tagHandler);
	}

	public static Spanned formatText(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return formatHtml(context, source, flags, imageGetter, tagHandler);
	}

	public static Spanned formatSpanned(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return formatHtml(context, source, flags, imageGetter, tagHandler);
	}

	public static Spanned styled(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return formatHtml(context, source, flags, imageGetter, tagHandler);
	}

	public static Spanned prepareHtml(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return formatHtml(context, source, flags, imageGetter, tagHandler);
	}

	/** Whether the player service is up: it clears the flag when it ends. */
	public static volatile boolean playerServiceFlag;

	public static void applyFlag(Context context, boolean on) {
		playerServiceFlag = on;
	}
}
