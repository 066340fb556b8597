package core;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * A drawable that wraps another and tints it.
 */
public class TintableDrawable extends DrawableWrapper {
	public TintableDrawable(Drawable drawable) {
		super(drawable.mutate());
	}
}
