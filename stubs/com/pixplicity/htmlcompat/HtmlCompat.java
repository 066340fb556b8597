package com.pixplicity.htmlcompat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

/**
 * Stand-in for the HtmlCompat library (not served by a registry): only the members the code calls (under the
 * names it calls them), handing the work on to the framework's Html parser.
 */
public final class HtmlCompat {
	private HtmlCompat() {
	}

	public static Spanned fromHtml(Context context, String source, int flags, Html.ImageGetter imageGetter) {
		return Html.fromHtml(source, flags, imageGetter, null);
	}

	/** An image getter that also reports the image's alignment in alignmentRetVal[0] (the framework has no use for it). */
	public interface enum_ {
		Drawable null__3(String source, int[] alignmentRetVal);
	}

	/** fromHtml with that image getter. */
	public static Spanned null__3(Context context, String source, int flags, enum_ imageGetter) {
		final int[] alignment = new int[1];
		return fromHtml(context, source, flags, imageGetter == null ? null : src -> imageGetter.null__3(src, alignment));
	}
}
