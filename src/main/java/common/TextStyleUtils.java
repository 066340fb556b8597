package common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Loads a text view's text style into its paint and metrics. */
public final class TextStyleUtils {
	/** The android text appearance attributes read from a textAppearance style, in ascending id order */
	private static final int[] APPEARANCE = {
			android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor,
			android.R.attr.textAllCaps, android.R.attr.fontFamily, android.R.attr.letterSpacing,
			android.R.attr.fontFeatureSettings,
	};
	static {
		java.util.Arrays.sort(APPEARANCE);
	}

	/** Sets text on a row's text view, a FastTextView or a TextView. */
	public static void setText(android.view.View view, CharSequence text) {
		if (view instanceof com.lanvobex.widget.base.FastTextView) ((com.lanvobex.widget.base.FastTextView)view).setText(text);
		else if (view instanceof android.widget.TextView) ((android.widget.TextView)view).setText(text);
	}

	private static int at(int attr) {
		return java.util.Arrays.binarySearch(APPEARANCE, attr);
	}

	/**
	 * Reads the text appearance style at appearanceIndex, then the view's own size, typeface,
	 * style, font family, color, letter spacing and font features (each index of a, a view value
	 * over the appearance's), sets them on paint and fills metrics from the resulting font.
	 * @return the text colors, or null when neither gives any
	 */
	public static ColorStateList loadStyle(Context context, Resources.Theme theme, TypedArray a, Paint paint, TextMetrics metrics,
			int appearanceIndex, int sizeIndex, int typefaceIndex, int styleIndex, int familyIndex, int colorIndex,
			int letterSpacingIndex, int featuresIndex) {
		float size = paint.getTextSize();
		int typefaceIndexValue = -1;
		int style = 0;
		String family = null;
		ColorStateList colors = null;
		float letterSpacing = 0f;
		String features = null;

		final int appearance = a.getResourceId(appearanceIndex, 0);
		if(appearance != 0) {
			final TypedArray ap = theme.obtainStyledAttributes(appearance, APPEARANCE);
			size = ap.getDimension(at(android.R.attr.textSize), size);
			typefaceIndexValue = ap.getInt(at(android.R.attr.typeface), -1);
			style = ap.getInt(at(android.R.attr.textStyle), 0);
			colors = ap.getColorStateList(at(android.R.attr.textColor));
			metrics.allCaps = ap.getBoolean(at(android.R.attr.textAllCaps), false);
			family = ap.getString(at(android.R.attr.fontFamily));
			letterSpacing = ap.getFloat(at(android.R.attr.letterSpacing), 0f);
			features = ap.getString(at(android.R.attr.fontFeatureSettings));
			ap.recycle();
		}

		size = a.getDimension(sizeIndex, size);
		typefaceIndexValue = a.getInt(typefaceIndex, typefaceIndexValue);
		style = a.getInt(styleIndex, style);
		if(a.hasValue(familyIndex)) family = a.getString(familyIndex);
		if(a.hasValue(colorIndex)) colors = a.getColorStateList(colorIndex);
		letterSpacing = a.getFloat(letterSpacingIndex, letterSpacing);
		if(a.hasValue(featuresIndex)) features = a.getString(featuresIndex);

		final Typeface base;
		if(family != null) base = Typeface.create(family, Typeface.NORMAL);
		else if(typefaceIndexValue == 1) base = Typeface.SANS_SERIF;
		else if(typefaceIndexValue == 2) base = Typeface.SERIF;
		else if(typefaceIndexValue == 3) base = Typeface.MONOSPACE;
		else base = Typeface.DEFAULT;
		final Typeface typeface = Typeface.create(base, style);

		paint.setTextSize(size);
		paint.setTypeface(typeface);
		paint.setLetterSpacing(letterSpacing);
		paint.setFontFeatureSettings(features);

		final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		metrics.ascent = fm.ascent;
		metrics.descent = fm.descent;
		metrics.leading = fm.leading;
		metrics.top = fm.top;
		metrics.bottom = fm.bottom;
		metrics.typeface = typeface;
		metrics.fontStyle = style;
		metrics.letterSpacing = letterSpacing;
		metrics.fontFeatureSettings = features;
		return colors;
	}
}
