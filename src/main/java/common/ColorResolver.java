package common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/** Reads a color state list from styled attributes on versions whose TypedArray can't resolve theme references in it. */
public final class ColorResolver {
	public static ColorStateList resolveColorStateList(int index, Context context, TypedArray a) {
		final int resId = a.getResourceId(index, 0);
		if(resId != 0) return context.getResources().getColorStateList(resId, context.getTheme());
		return a.getColorStateList(index);
	}
}
