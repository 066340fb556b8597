package shared;

import android.view.MotionEvent;

import _u5c5.TouchInterceptor;

/**
 * Takes a vertical drag from a dialog frame's children once it has moved slopDp (dp) and the
 * dialog can collapse, so the frame itself is dragged.
 */
public final class InterceptListener implements TouchInterceptor {
	public final int slopDp;
	public final DialogEvents events;
	private float downX, downY;

	public InterceptListener(int slopDp, DialogEvents events) {
		this.slopDp = slopDp;
		this.events = events;
	}

	@Override public boolean onInterceptTouch(MotionEvent ev) {
		switch(ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			return false;
		case MotionEvent.ACTION_MOVE: {
			final float slop = slopDp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
			final float dy = ev.getRawY() - downY;
			return dy > slop && dy > Math.abs(ev.getRawX() - downX) && events.isCollapsible();
		}
		default:
			return false;
		}
	}
}
