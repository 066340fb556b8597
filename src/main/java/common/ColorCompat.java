package common;

import android.content.Context;
import android.content.res.ColorStateList;

/** Colour state lists before API 23, which resolves them with a theme. */
public final class ColorCompat {
	@SuppressWarnings("deprecation")
	public static ColorStateList getColorStateList(Context context, int resId) {
		return context.getResources().getColorStateList(resId);
	}
}
