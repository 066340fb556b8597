/*
 * Attaches scroll and overscroll handling to a FastLayout view; any other view type fails the
 * cast. The horizontal scrollbar setting chooses the scroll direction for both the helper and its
 * touch handler. Styled attributes set the overshoot, parent-scroll blocking, scrollbar hiding and
 * edge color. The behavior then registers itself as all of the view's touch, layout, draw,
 * compute-scroll and scroll listeners.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

import unnamed.OverscrollController;
import unnamed.OverscrollHelper;
import unnamed.PowerListTouchHandler;
import unnamed.UiUtils;

public class ScrollingBehavior extends OverscrollHelper implements Behavior {

	public ScrollingBehavior(Context ctx, AttributeSet attrs, View view) {
		super((FastLayout)view, view.isHorizontalScrollBarEnabled(), new PowerListTouchHandler(UiUtils.assertNonNull(ctx), new OverscrollController(ctx, view.isHorizontalScrollBarEnabled())));
		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.aq);
		// The default of 50 is already in pixels and is not scaled by density.
		mMaxOvershoot = ta.getDimensionPixelSize(1, 50);
		mDisallowParentScroll = ta.getBoolean(2, false);
		mNoScrollbars = ta.getBoolean(3, false);
		setColorEdgeEffect(ta.getColor(0, Color.BLACK));
		ta.recycle();

		FastLayout layout = (FastLayout)view;
		layout.setOnInterceptTouchListener(this);
		layout.setOnTouchListener(this);
		layout.addOnLayoutChangeListener(this);
		layout.setOnPostDrawListener(this);
		layout.setComputeScrollSupport(this);
		layout.setOnScrollChangedListener(this);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

}
