package internal;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message: the text, with the extra text below it when there is one.
 */
public final class ToastHelper {
	private ToastHelper() {
	}

	/** length is Toast.LENGTH_SHORT or LENGTH_LONG; durationMs, how long it is meant to show, picks LONG above 2 s. */
	public static void show(Context context, int length, CharSequence text, CharSequence extra, int durationMs) {
		CharSequence all = extra == null || extra.length() == 0 ? text : text + "\n" + extra;
		Toast.makeText(context, all, durationMs > 2000 ? Toast.LENGTH_LONG : length).show();
	}
}
