package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * A drawable that can be replaced and tinted by color, color list or mode.
 */
public interface TintableDrawable {
	Drawable getDrawable();

	void setDrawable(Drawable drawable);

	void setTint(int tintColor);

	void setTintList(ColorStateList tintList);

	void setTintMode(PorterDuff.Mode tintMode);
}
