package internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.TextView;

/** Applies a font resource named by android:fontFamily in a text view's attributes or style. */
public final class TextStyleUtils {
	private TextStyleUtils() {
	}

	private static final int[] FONT_ATTRS = { android.R.attr.fontFamily };

	private static int fontResource(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(attrs, FONT_ATTRS, defStyleAttr, defStyleRes);
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** API 26 and later: the platform loads the font resource. */
	public static void applyStyle(TextView view, Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final int id = fontResource(context, attrs, defStyleAttr, defStyleRes);
		if (id == 0 || !"font".equals(context.getResources().getResourceTypeName(id))) return;
		final Typeface tf = context.getResources().getFont(id);
		view.setTypeface(tf, view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL);
	}

	/** Before API 26: the support library loads the font resource. */
	public static void applyStyleLegacy(TextView view, Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final int id = fontResource(context, attrs, defStyleAttr, defStyleRes);
		if (id == 0 || !"font".equals(context.getResources().getResourceTypeName(id))) return;
		final Typeface tf = ResourcesCompat.getFont(context, id);
		if (tf != null) view.setTypeface(tf, view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL);
	}
}
