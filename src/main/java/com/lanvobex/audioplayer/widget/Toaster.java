package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notices over whatever screen is showing.
 */
public final class Toaster {
	private Toaster() {
	}

	/**
	 * Shows title and text, one line each, for duration (Toast.LENGTH_SHORT or LENGTH_LONG); iconId is
	 * the theme's icon for the notice, which a plain toast doesn't draw.
	 */
	public static void show(Context context, int iconId, String title, String text, int duration) {
		Toast.makeText(context, text != null ? title + "\n" + text : title, duration).show();
	}
}
