package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Each helper does nothing when the drawable is not a TintableDrawable, null included.
 */
final class TintUtils {
	public static void setTint2(Drawable d, int tint) {
		if(d instanceof TintableDrawable) {
			((TintableDrawable)d).setTint(tint);
		}
	}
	public static void setTintList2(Drawable d, ColorStateList tint) {
		if(d instanceof TintableDrawable) {
			((TintableDrawable)d).setTintList(tint);
		}
	}
	public static void setTintMode2(Drawable d, PorterDuff.Mode tintMode) {
		if(d instanceof TintableDrawable) {
			((TintableDrawable)d).setTintMode(tintMode);
		}
	}
}
