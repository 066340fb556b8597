/*
 * Turns a child's nested vertical scrolling into synthetic single-pointer touch events for the
 * dialog's touch handler, so scrolling content can drag the dialog. A scroll start looks up the
 * DialogBehavior, stamps a down time and sends ACTION_DOWN at x 2 and the child's vertical centre;
 * pre-scroll and leftover scroll shift that point's y by the scroll distance and send ACTION_MOVE;
 * the stop sends ACTION_UP and drops the reference. The shared gesture state lives in the
 * behavior's downTime, scrollPoint, nestedScrolling and childScrollable fields.
 */
package com.lanvobex.widget.base;

import shared.DialogConfig;
import shared.DialogLayoutHelper;
import shared.HeaderLayout;
import shared.RippleStateHandler;
import shared.TouchHandler;
import shared.ViewAnimatorHolder;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;

public class DialogOuterFastLayout extends FastLayout implements HeaderLayout {
	public DialogOuterFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns whatever setWindowInsets last stored, not the insets dispatched to the view.
	 */
	@Override
	public final WindowInsets getWindowInsets() {
		return windowInsets2;
	}

	@Override
	public final void setWindowInsets(WindowInsets windowInsets2) {
		this.windowInsets2 = windowInsets2;
	}


	public DialogBehavior behavior;
	public WindowInsets windowInsets2;
	
	
	/**
	 * The dialog takes the whole dy only while it is already displaced past 0.025: e.g.
	 * slideOffset 0.1 and dy 12 moves the point up 12 px, dispatches a move and sets consumed[1]
	 * to 12, so the child doesn't scroll. Between -0.025 and 0.025 the child scrolls normally.
	 */
	@Override
	public final void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
		final DialogBehavior behavior = this.behavior;
		if(behavior != null && behavior.config.scrollEnabled) {
			final TouchHandler touchHandler = behavior.touchHandler;
			final PointF scrollPoint = behavior.scrollPoint;
			final ViewAnimatorHolder scene = behavior.scene;
			if(touchHandler != null && scene != null && scrollPoint != null) {
				final float slideOffset = ((RippleStateHandler)scene).slideOffset;
				if(slideOffset > 0.025f && target.getScrollY() >= 0 || slideOffset < -0.025f) {
					scrollPoint.y -= dy;
					final MotionEvent e = MotionEvent.obtain(behavior.downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, scrollPoint.y, 0);
					touchHandler.dispatchTouch(e);
					e.recycle();
					consumed[1] = dy;
				}
			}
		}
	}



	/**
	 * Only vertical distance the child could not use is forwarded, so the dialog drags once the
	 * content reaches its end.
	 */
	@Override
	public final void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
		final DialogBehavior behavior = this.behavior;
		if(behavior != null && behavior.config.scrollEnabled) {
			final TouchHandler touchHandler = behavior.touchHandler;
			if(touchHandler != null) {
				final PointF scrollPoint = behavior.scrollPoint;
				if(dyUnconsumed != 0 && scrollPoint != null) {
					scrollPoint.y -= dyUnconsumed;
					final MotionEvent e = MotionEvent.obtain(behavior.downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, scrollPoint.y, 0);
					touchHandler.dispatchTouch(e);
					e.recycle();
				}
			}
		}
	}


	@Override
	public final boolean onStartNestedScroll(View child, View target, int axes) {
		// Accepts any vertical nested scroll while a behavior exists, even with scrolling
		// disabled; then only nestedScrolling is set and no events flow.
		if((axes & View.SCROLL_AXIS_VERTICAL) != 0) {
			final DialogBehavior behavior = DialogBehavior.findBehavior(getContext());
			this.behavior = behavior;
			if(behavior != null) {
				behavior.nestedScrolling = true;
				if(behavior.config.scrollEnabled) {
					PointF scrollPoint = behavior.scrollPoint;
					if(scrollPoint == null) {
						behavior.scrollPoint = scrollPoint = new PointF();
					}
					final TouchHandler touchHandler = behavior.touchHandler;
					if(touchHandler != null) {
						behavior.downTime = SystemClock.uptimeMillis();
						final int centerY = child.getHeight() / 2;
						
						boolean childScrollable = true;
						if(target instanceof ScrollView) {
							final ScrollView sv = (ScrollView)target;
							// A ScrollView counts as scrollable when it has no child or its
							// content is taller, e.g. 800 px inside 600 px; any other target is
							// assumed scrollable.
							childScrollable = sv.getChildCount() <= 0 || sv.getChildAt(0).getMeasuredHeight() > sv.getMeasuredHeight();
						}
						
						behavior.childScrollable = childScrollable;
						scrollPoint.set(2/*pretty close to the edge*/, centerY);
						final MotionEvent e = MotionEvent.obtain(behavior.downTime, behavior.downTime, MotionEvent.ACTION_DOWN, 0, scrollPoint.y, 0);
						touchHandler.dispatchTouch(e);
						e.recycle();
					}
				}
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public final void onStopNestedScroll(View target) {
		super.onStopNestedScroll(target);
		
		final DialogBehavior behavior = this.behavior;
		if(behavior != null) {
			behavior.nestedScrolling = false;
			final DialogConfig config = behavior.config;
			if(config.scrollEnabled) {
				final TouchHandler touchHandler = behavior.touchHandler;
				final DialogLayoutHelper layoutHelper = behavior.layoutHelper;
				final PointF scrollPoint = behavior.scrollPoint;
				
				if(touchHandler != null && layoutHelper != null && scrollPoint != null) {
					final MotionEvent e = MotionEvent.obtain(behavior.downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, scrollPoint.y, 0);
					// skipTouch is raised only for the up event when the child could scroll and
					// the dialog needn't stay expanded, and is always reset afterwards.
					if(behavior.childScrollable && !config.keepExpanded) {
						layoutHelper.skipTouch = true;
					}
					touchHandler.dispatchTouch(e);
					layoutHelper.skipTouch = false;
					e.recycle();
				}
			}
			this.behavior = null;
		}
	}

}
