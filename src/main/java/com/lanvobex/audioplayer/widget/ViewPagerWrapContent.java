/*
 * Sizes a ViewPager to its tallest child: each child is measured with the pager's own specs, and
 * the largest measured height is passed to ViewPager as an exact height. With no children, the
 * height is 0.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ViewPagerWrapContent extends ViewPager {

	public ViewPagerWrapContent(final Context context) {
		super(context);
	}

	public ViewPagerWrapContent(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void jasi2169teamuret() {
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View v = getChildAt(i);
			v.measure(widthMeasureSpec, heightMeasureSpec);
			final int h = v.getMeasuredHeight();
			if (h > maxHeight) {
				maxHeight = h;
			}
		}

		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
	}
}
