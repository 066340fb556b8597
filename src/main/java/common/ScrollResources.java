package common;

import android.content.Context;
import android.view.ViewConfiguration;

/** The platform's scrolling measures for a context: touch slop and the fling velocity limits, in pixels. */
public final class ScrollResources {
	public final Context context;
	public final int touchSlop;
	public final int minFlingVelocity;
	public final int maxFlingVelocity;

	public ScrollResources(Context context) {
		this.context = context;
		final ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}
}
