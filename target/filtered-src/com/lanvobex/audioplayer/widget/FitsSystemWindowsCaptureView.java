package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** A view that captures topInset
 *
 * <p>Note: supports wrap_content only */
public class FitsSystemWindowsCaptureView extends View {
	private int topInset;

	public FitsSystemWindowsCaptureView(final Context context) {
		super(context);
	}

	public FitsSystemWindowsCaptureView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public FitsSystemWindowsCaptureView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public FitsSystemWindowsCaptureView(final Context context, final AttributeSet attrs, final int defStyle,
			final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public void jasi2169teamuret() {}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		// Records only the top inset. Returning false leaves the insets for other views.
		topInset = insets.top;
		return false;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Height is always topInset: the height spec is ignored and 0 is passed, so nothing clamps
		// it.
		int height = resolveSizeAndState(topInset, 0, 0);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
