package common;

import android.graphics.Typeface;

/** The font metrics and text style a text view's style gives. */
public class TextMetrics {
	public int ascent, descent, leading, top, bottom;
	public boolean allCaps;
	public float letterSpacing;
	public String fontFeatureSettings;
	public Typeface typeface;
	public int fontStyle;
}
