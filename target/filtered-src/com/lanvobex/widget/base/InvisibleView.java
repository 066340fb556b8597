package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;

public class InvisibleView extends NonOverlappingView {

	public InvisibleView(Context context) {
		this(context, null, 0, 0);
	}

	public InvisibleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public InvisibleView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public InvisibleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Only visibility at construction counts; becoming visible later does not re-enable
		// drawing.
		if( getVisibility() == GONE ) setWillNotDraw(true);
	}

	/**
	 * Padding is added on top of the minimum. For example, a minimum of 10 with padding 4 and 4
	 * gives 18.
	 */
	@Override public final int getSuggestedMinimumHeight() {
		return super.getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
	}

	@Override public final int getSuggestedMinimumWidth() {
		return super.getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
	}

	/**
	 * The padded minimum is resolved against the spec, so EXACTLY and AT_MOST limits are
	 * respected.
	 */
	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSizeAndState(getSuggestedMinimumWidth(), widthMeasureSpec, 0),
				resolveSizeAndState(getSuggestedMinimumHeight(), heightMeasureSpec, 0));
	}

	@Override public final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
}
