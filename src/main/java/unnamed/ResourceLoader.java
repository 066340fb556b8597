package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Loads referenced resources in the context's theme.
 */
public final class ResourceLoader {
	public static ColorStateList getColorStateList(Context context, int resourceId) {
		return context.getResources().getColorStateList(resourceId, context.getTheme());
	}
}
