package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

/**
 * Takes a fixed size on an axis when that axis's target sibling is missing or GONE; otherwise it
 * measures normally.
 */
public class SmartSpacer extends NonOverlappingView {
	private int heightTargetId;
	private int defaultHeight;
	private int widthTargetId;
	private int defaultWidth;

	public SmartSpacer(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.aw);
		// Sizes default to 50 px when the attributes are absent. A target id of -1 turns off that
		// axis.
		defaultHeight = a.getDimensionPixelSize(1, 50);
		heightTargetId = a.getResourceId(0, -1);
		defaultWidth = a.getDimensionPixelSize(3, 50);
		widthTargetId = a.getResourceId(2, -1);
		a.recycle();
		// With no background there is nothing to draw, so drawing is skipped.
		if(getBackground() == null) {
			setWillNotDraw(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MIN_VALUE means the default measurement is used
		int w = Integer.MIN_VALUE, h = Integer.MIN_VALUE;

		// The parent must be a FastLayout. With no parent, both sizes come from the measure specs.
		FastLayout parent = (FastLayout)getParent();
		if(parent != null) {
			if(heightTargetId != -1) {
				View target = parent.findChildViewById(heightTargetId);
				// An INVISIBLE target still counts as present; only a missing or GONE target
				// applies the default.
				if(target == null || target.getVisibility() == View.GONE) {
					h = defaultHeight;
				}
			}
			if(widthTargetId != -1) {
				View target = parent.findChildViewById(widthTargetId);
				if(target == null || target.getVisibility() == View.GONE) {
					w = defaultWidth;
				}
			}
		}
		if (h == Integer.MIN_VALUE) {
			h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		}
		if (w == Integer.MIN_VALUE) {
			w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		}
		setMeasuredDimension(w, h);
	}
}
