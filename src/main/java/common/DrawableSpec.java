package common;

import android.graphics.drawable.Drawable;

/** A drawable with the resource id it came from (0 when it came from no resource). */
public class DrawableSpec {
	public final Drawable drawable;
	public final int resId;

	public DrawableSpec(Drawable drawable, int resId) {
		this.drawable = drawable;
		this.resId = resId;
	}

	/** Same spec, or both from the same resource */
	public boolean isSameAs(DrawableSpec other) {
		return other == this || other != null && resId != 0 && resId == other.resId;
	}
}
