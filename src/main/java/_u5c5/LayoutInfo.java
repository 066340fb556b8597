package _u5c5;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.TypedValue;

/** The measures of the artwork area's title block and buttons that a scene layout works out once from its theme. */
public final class LayoutInfo {
	public int aaButtonSize;
	public int titleTop;
	public int titleBottom;
	public int aaWidth;
	public int totalHeight;

	private static final int[] TEXT_SIZE = { android.R.attr.textSize };

	/**
	 * The height of maxLines lines of the text style that the theme gives under sceneStyleAttr, or
	 * under styleAttr when the theme has no scene style; the height follows from the line count
	 * alone, whatever the width (minWidth) the lines are given.
	 */
	public static int measureLine(Context ctx, int styleAttr, int sceneStyleAttr, float maxLines, int minWidth) {
		final TypedValue tv = new TypedValue();
		int style = 0;
		if (ctx.getTheme().resolveAttribute(sceneStyleAttr, tv, true) && tv.resourceId != 0) style = tv.resourceId;
		else if (ctx.getTheme().resolveAttribute(styleAttr, tv, true)) style = tv.resourceId;
		final TypedArray a = ctx.obtainStyledAttributes(style, TEXT_SIZE);
		final Paint paint = new Paint();
		paint.setTextSize(a.getDimension(0, paint.getTextSize()));
		a.recycle();
		return (int)Math.ceil(paint.getFontMetricsInt(null) * maxLines);
	}
}
