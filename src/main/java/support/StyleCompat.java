package support;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Below API 26 a text view's style can't load a font resource by itself: this reads the style's
 * fontFamily and sets the font it names.
 */
public final class StyleCompat {
	private StyleCompat() {
	}

	public static void applyStyle(TextView view, Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.fontFamily }, defStyleAttr, defStyleRes);
		final int fontRes = a.getResourceId(0, 0);
		a.recycle();
		if (fontRes != 0) {
			final Typeface font = ResourcesCompat.getFont(context, fontRes);
			if (font != null) view.setTypeface(font);
		}
	}
}
