package com.pixplicity.htmlcompat;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/**
 * Stand-in for the HtmlCompat library (not served by a registry): only the member the code calls,
 * handing the work on to the framework's Html parser.
 */
public final class HtmlCompat {
	private HtmlCompat() {
	}

	public static Spanned fromHtml(Context context, String source, int flags, Html.ImageGetter imageGetter) {
		return Html.fromHtml(source, flags, imageGetter, null);
	}
}
