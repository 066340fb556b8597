package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * See {@link android.widget.Space} for differences.
 */
public final class Space extends NonOverlappingView {

	public Space(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	public Space(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}


	/**
	 * Passing 0 means no default style attribute.
	 */
	public Space(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Construct a new Space with default theme styling information.
	 *
	 *  @param context The Context that the Space should run in; affects theme-related options
	 *  and the display metrics used to interpret attributes such as dimensions.
	 *  @see #Space(Context, AttributeSet, int)
	 */
	public Space(Context context) {
		this(context, null);
	}


	/**
	 * Measures the <code>Space</code> to its suggested minimum size, limited by the parent's
	 * {@link android.view.View.MeasureSpec#AT_MOST} size or replaced by its
	 * {@link android.view.View.MeasureSpec#EXACTLY} size.
	 *
	 * @param widthMeasureSpec A {@link android.view.View.MeasureSpec} packed into an int that specifies
	 *                         the width space requested by the parent. The parent probably
	 *                         requested a size range by setting a mode and a size value.
	 * @param heightMeasureSpec A {@link android.view.View.MeasureSpec} packed into an int that specifies
	 *                          the height space requested by the parent. The parent probably
	 *                          requested a size range by setting a mode and a size value.
	 */
	@Override
	final protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The suggested minimum size is the desired size in both directions.
		setMeasuredDimension(
				measure(getSuggestedMinimumWidth(), widthMeasureSpec),
				measure(getSuggestedMinimumHeight(), heightMeasureSpec));
	}


	/**
	 * Worked example with a default of 10: UNSPECIFIED gives 10, AT_MOST 6 gives 6, and EXACTLY 20
	 * gives 20. Any other mode gives 0.
	 */
	private static int measure(int defaultSize, int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				result = defaultSize;
				break;
			case MeasureSpec.AT_MOST:
				result = Math.min(defaultSize, specSize);
				break;
			case MeasureSpec.EXACTLY:
				result = specSize;
				break;
		}
		return result;
	}
}
