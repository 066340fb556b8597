package shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

/**
 * How a dialog frame is laid out and dragged: layoutMode 0 has no drag (a touch outside closes
 * it), 1 a frame dragged by its height, 2 a frame dragged by its bottom; and the alpha its scene
 * goes to when the dialog hides (expandedAlpha) or shows (collapsedAlpha).
 */
public final class DialogConfig {
	public final int layoutMode;
	public final float expandedAlpha;
	public final float collapsedAlpha;

	public DialogConfig(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogConfig, defStyleAttr, defStyleRes);
		layoutMode = a.getInt(0, 0);
		expandedAlpha = a.getFloat(1, 0f);
		collapsedAlpha = a.getFloat(2, 1f);
		a.recycle();
	}
}
