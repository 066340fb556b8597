package com.lanvobex.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Reserves exactly the height of the top system window inset, which is normally the status bar,
 * and draws nothing over it with overlap.
 */
public class FitsStatusBarView extends BgTransView {

	private int statusBarHeight;

	public FitsStatusBarView(Context context) {
		this(context, null, 0, 0);
	}

	public FitsStatusBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FitsStatusBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public FitsStatusBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setFitsSystemWindows(true);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Only records the top inset. Returning false leaves the insets unconsumed for other
		// views.
		statusBarHeight = insets.top;
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored. Mode 0 (UNSPECIFIED) makes resolveSizeAndState return
		// statusBarHeight unchanged, which is 0 until insets arrive.
		int h = resolveSizeAndState(statusBarHeight, 0, 0);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
	}
}
