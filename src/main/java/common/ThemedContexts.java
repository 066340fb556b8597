package common;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * The context the cover widgets build their views with: the given context under the app's own theme, so a receiver's
 * context resolves theme attributes as the app's screens do.
 */
public final class ThemedContexts {
	public static Context wrap(Context context) {
		return new ContextThemeWrapper(context, context.getApplicationInfo().theme);
	}
}
