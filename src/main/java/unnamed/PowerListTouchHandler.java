/*
 * Routes the start of a touch drag on a PowerList to one of several handlers. When a motion
 * listener has been registered, startDrag hands the gesture to DragHandler2, which forwards
 * touches to that listener. Otherwise it offers the gesture in turn to the base controller, to a
 * nested PowerList under the finger, and to a horizontal swipe through SwipeHandler. The mode
 * field records which path is active, and endGesture resets it to NONE.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class PowerListTouchHandler extends TouchGestureController implements TouchEventHandler.TouchInterceptor, ScrollTargetListener{
	@Nullable
	private DragHandler2 dragHandler;
	private SwipeHandler swipeHandler;
	/*package*/ int mode		 = NONE;
	private static final int NONE = 0, DRAGGING = 1, LISTENER = 2;
	/*package*/ MotionCallback listener;
	/*package*/ PointF dragStart;
	/**
	 * The same object passed to the superclass, kept so onReset2 can report that scrolling has
	 * ended.
	 */
	FlingController.ScrollFinishListener controller;
	
	public PowerListTouchHandler(Context context, @NonNull OverscrollController controller) {
		super(context, controller);
		this.controller = controller;
	}
	
	@Override
	public final void onReset2() {
		if(controller != null) {
			controller.onScrollFinished();
		}
	}
	
	@Override public final void endGesture() {
		// A listener still waiting when the gesture ends is cancelled and dropped, so the next
		// gesture starts from NONE.
		if(mode == LISTENER && listener != null) { listener.onCancel(); listener = null; }
		mode = NONE;
	}

	@Override protected final TouchCallback startDrag(MotionEvent event, final PointF pos, float rawX, float rawY) {
		if(mode == LISTENER) {
			DragHandler2 dragHandler2 = dragHandler;
			// Created on first use and reused by later gestures.
			if(dragHandler2 == null) dragHandler = dragHandler2 = new DragHandler2();
			return dragHandler2;
		}else {
			// The base controller gets the first chance to claim the drag.
			TouchCallback base = super.startDrag(event, pos, rawX, rawY);
			if(base != null) return base;
			
			if(touchHandler instanceof PowerList) {
				// Adding .5 before truncating rounds non-negative coordinates to the nearest
				// pixel, so 10.6 becomes 11.
				ListItem el = ((PowerList) touchHandler).findItemAt((int) (pos.x + .5f), (int) (pos.y + .5f));
				if(el != null) {
					View child;
					if((child = el.getView()) instanceof PowerList) {
						TouchEventHandler nestedTh = ((PowerList) child).touchHandler;
						// When the item under the finger is itself a PowerList with an
						// intercepting handler, that inner list may take the gesture before this
						// list tries a swipe.
						base = nestedTh instanceof TouchEventHandler.TouchInterceptor? ((TouchEventHandler.TouchInterceptor) nestedTh).interceptTouch(event, pos, rawX, rawY) : null;
						if(base != null) return base;
					}
				}
			}

			{
				if(touchHandler instanceof TouchEventHandler.ViewResolver) {
					if(swipeHandler == null) swipeHandler = new SwipeHandler();
					if(swipeHandler.tryStartSwipe(pos, rawX)) return swipeHandler;
				}
			}

			// Null means no handler claimed the drag.
			return null;
		}
	}

	/**
	 * Called by an enclosing list's startDrag for a nested list. It runs only the base
	 * controller's logic and skips this class's listener, nested-list and swipe steps.
	 */
	@Override public final TouchCallback interceptTouch(@NonNull MotionEvent event, @NonNull PointF pos, float rawX, float rawY) {
		return super.startDrag(event, pos, rawX, rawY);
	}
	
	@Override protected final void notifyTransform(float absX, float absY) {
		// The vertical amount is scaled up by 1.25, so absY 8 scrolls by -10.
		absY *= 1.25f;
		if(activeListener instanceof TouchEventHandler.FlingTarget) {
			(activeListener).scrollBy(-absY, 1f - absX);
		}
	}

	public final class DragHandler2 implements TouchCallback {
		protected DragHandler2() { }

		@Override public final void onTouchEvent(@NonNull MotionEvent event, float dx, float dy, @NonNull PointF pos) {
			Scrollable rect = (Scrollable) touchHandler;
			if(rect != null) listener.onTouchPoint(rect, dx, dy, pos); // forward the touch to the listener
		}
		
		@Override public final void onDragMove(float dx, float dy) {
			PowerListTouchHandler th = PowerListTouchHandler.this;
			// Any drag movement cancels the listener and clears it. mode stays LISTENER until
			// endGesture.
			listener.onCancel();
			th.listener = null;
		}
	}
	
	public final class SwipeHandler implements TouchCallback {
		protected SwipeHandler() {}

		public final boolean tryStartSwipe(@NonNull PointF pos, float rawX) {
			Scrollable touchHandler;
			// A swipe can start only when no other mode is active. The sign of rawX picks which
			// side the resolver is asked for.
			if((touchHandler = (Scrollable) PowerListTouchHandler.this.touchHandler) != null && mode == NONE && touchHandler instanceof TouchEventHandler.ViewResolver) {
				TouchEventHandler.ViewResolver owner = (TouchEventHandler.ViewResolver) touchHandler;
				TouchEventHandler.ScrollDelegate h = owner.resolve(TouchEventHandler.OverscrollHost.class, rawX < 0f);
				if(h != null) {
					// Allocated once and overwritten on each swipe.
					if(PowerListTouchHandler.this.dragStart == null) PowerListTouchHandler.this.dragStart = new PointF();
					PowerListTouchHandler.this.dragStart.set(pos);

					mode = DRAGGING;

					PowerListTouchHandler.this.activeListener = h;
					return true;
				}
			}
			return false;
		}

		@Override public final void onTouchEvent(@NonNull MotionEvent event, float rawX, float dx, @NonNull PointF dragStartInitial) {
			Scrollable touchHandler = (Scrollable) PowerListTouchHandler.this.touchHandler;
			if(touchHandler != null && PowerListTouchHandler.this.activeListener instanceof TouchEventHandler.OverscrollHost) {
				float lh = ((PowerList) touchHandler).getWidth();
				float fromInitial = rawX - dragStartInitial.x;
				float fromDragStart = rawX - PowerListTouchHandler.this.dragStart.x;
				// Both offsets are fractions of the list width. With width 1000, rawX 300 and a
				// start x of 100, the first argument is 0.2.
				PowerListTouchHandler.this.activeListener.scrollBy(fromInitial / lh, fromDragStart / lh);
			}
		}
		
		@Override public final void onDragMove(float rawX, float dx) {
			Scrollable touchHandler = (Scrollable) PowerListTouchHandler.this.touchHandler;
			if(touchHandler != null && PowerListTouchHandler.this.activeListener instanceof TouchEventHandler.OverscrollHost) {
				float touched = ((PowerList) touchHandler).getWidth();
				// Flings by the negated rawX and by that amount as a fraction of the width.
				PowerListTouchHandler.this.activeListener.flingBy(-rawX, -rawX / touched);
			}
		}
	}

	@Override
	public final void removeListener(@NonNull MotionCallback listener) {
		this.listener = listener;
		mode = LISTENER;
	}

	@Override
	public final void addListener(@NonNull MotionCallback listener) {
		// The next startDrag will return DragHandler2, which forwards to this listener.
		this.listener = listener;
		mode = LISTENER;
	}
}
