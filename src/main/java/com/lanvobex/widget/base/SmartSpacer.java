/*
 * Reads a sibling id and a fallback size per axis from its attributes, then in onMeasure looks
 * those siblings up in its FastLayout parent.
 */
package com.lanvobex.widget.base;

import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

/** Spacer that takes a fixed height/width when the sibling view it tracks for that axis is missing or gone. */
public class SmartSpacer extends NonOverlappingView {
	public final int heightViewId;
	public final int heightWhenGone;
	public final int widthViewId;
	public final int widthWhenGone;

	public SmartSpacer(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.SMART_SPACER);

		// Both fallbacks default to 50 px; an axis with no id follows the measure spec.
		heightWhenGone = a.getDimensionPixelSize(1, 50);
		heightViewId = a.getResourceId(0, View.NO_ID);
		widthWhenGone = a.getDimensionPixelSize(3, 50);
		widthViewId = a.getResourceId(2, View.NO_ID);

		a.recycle();

		if (getBackground() == null) {
			// With no background there is nothing to draw, so drawing is skipped.
			setWillNotDraw(true);
		}
	}

	@Override
	public final void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {
		// Integer.MIN_VALUE marks an axis that no sibling rule has decided.
		int width = Integer.MIN_VALUE;
		int height = Integer.MIN_VALUE;
		FastLayout parent = (FastLayout)getParent();
		if (parent != null) {
			if (heightViewId != View.NO_ID) {
				View view = parent.findChildViewById(heightViewId);
				// Only an absent or GONE sibling triggers the fallback; a visible or invisible one
				// leaves the spec-based size.
				if (view == null || view.getVisibility() == View.GONE) {
					height = heightWhenGone;
				}
			}

			if (widthViewId != View.NO_ID) {
				View view = parent.findChildViewById(widthViewId);
				if (view == null || view.getVisibility() == View.GONE) {
					width = widthWhenGone;
				}
			}
		}
		// Example: height sibling GONE, width sibling visible. Height becomes heightWhenGone and
		// width comes from getDefaultSize on the width spec.
		if (height == Integer.MIN_VALUE) {
			height = View.getDefaultSize(getSuggestedMinimumHeight(), _heightMeasureSpec);
		}
		if (width == Integer.MIN_VALUE) {
			width = View.getDefaultSize(getSuggestedMinimumWidth(), _widthMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}
}
