/*
 * Declares a touch handler's down, move and reset steps and its overscroll target. It also
 * declares the roles it works with: scroll delegates, interceptors that may return a callback,
 * delegate resolvers, fling-controller providers and a finger-down query.
 */
package unnamed;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface TouchEventHandler {
	interface ScrollStateCheck {
		boolean isReady();
	}

	interface ScrollDelegate {
		boolean canScroll();

		void scrollBy(float diffX, float diffY);

		void flingBy(float velocityX, float velocityY);
	}

	/**
	 * ScrollableHost, OverscrollHost and FlingTarget add no methods; they only give ScrollDelegate
	 * distinct types.
	 */
	interface ScrollableHost extends TouchEventHandler.ScrollDelegate {
	}

	interface OverscrollHost extends TouchEventHandler.ScrollDelegate {
	}

	interface TouchInterceptor {
		@Nullable TouchCallback interceptTouch(@NonNull MotionEvent ev, @NonNull PointF touchPos, float xMovement, float yMovement);
	}

	interface ViewResolver {
		public @Nullable TouchEventHandler.ScrollDelegate resolve(@NonNull Class what, boolean source);
	}

	interface FlingControllerProvider {
		public @NonNull FlingController getFlingController();
	}

	interface FlingTarget extends ScrollDelegate {
	}

	/** A handler that knows whether a finger is down. */
	interface TouchState {
		boolean isTouching();
	}

	public boolean onTouchDown(MotionEvent ev);

	public int onTouchMove(MotionEvent ev);

	void onReset();

	public void setOverscroll(@NonNull TouchTarget overscroll);
}
