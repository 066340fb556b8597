package common;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.OverScroller;

/**
 * Turns touch events along the config's axis into a scroll position: a drag past the touch slop
 * moves it, a release faster than the minimum fling velocity flings it within [0, max].
 */
public final class ScrollController {
	public final ScrollerConfig config;
	public final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private float lastPos;
	private float downPos;
	public boolean dragging;

	public ScrollController(ScrollerConfig config) {
		this.config = config;
		scroller = new OverScroller(config.res.context);
	}

	private float pos(MotionEvent ev) {
		return config.horizontal ? ev.getX() : ev.getY();
	}

	/** Tracks ev; returns the distance to scroll by now (0 until the drag starts). */
	public int onTouch(MotionEvent ev) {
		if(velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch(ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				downPos = lastPos = pos(ev);
				dragging = false;
				return 0;
			case MotionEvent.ACTION_MOVE: {
				final float p = pos(ev);
				if(!dragging && Math.abs(p - downPos) > config.res.touchSlop) {
					dragging = true;
					lastPos = p;
				}
				if(!dragging) return 0;
				final int delta = (int)(lastPos - p);
				lastPos -= delta; // the fraction left stays for the next move
				return delta;
			}
			default:
				return 0;
		}
	}

	/** Ends the gesture; flings from start within [0, max] when released fast enough. */
	public boolean release(MotionEvent ev, int start, int max) {
		boolean fling = false;
		if(dragging && ev.getActionMasked() == MotionEvent.ACTION_UP && velocityTracker != null) {
			velocityTracker.computeCurrentVelocity(1000, config.res.maxFlingVelocity);
			final int v = (int)-(config.horizontal ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity());
			if(Math.abs(v) > config.res.minFlingVelocity) {
				if(config.horizontal) scroller.fling(start, 0, v, 0, 0, max, 0, 0);
				else scroller.fling(0, start, 0, v, 0, 0, 0, max);
				fling = true;
			}
		}
		dragging = false;
		if(velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		return fling;
	}

	/** Advances a fling; false when it has ended. */
	public boolean computeOffset() {
		return scroller.computeScrollOffset();
	}

	public int currentPosition() {
		return config.horizontal ? scroller.getCurrX() : scroller.getCurrY();
	}
}
