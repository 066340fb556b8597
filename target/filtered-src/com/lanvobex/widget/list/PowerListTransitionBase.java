package com.lanvobex.widget.list;

import internal.ListItemState;
import internal.ListLayoutState;
import internal.TransitionCallback;
import internal.TransitionSwipeHandler;

/**
 * Forwards transition callbacks to delegate, which may be null. Cleanup clears delegate after
 * forwarding.
 */
public abstract class PowerListTransitionBase implements TransitionSwipeHandler, TransitionCallback {
	public TransitionCallback delegate;

	@Override public void onTransitionEnd(PowerList list, boolean finished) {
		TransitionCallback cb = delegate;
		if (cb != null) cb.onTransitionEnd(list, finished);
	}

	@Override public void onTransitionCleanup(PowerList list, boolean finished) {
		TransitionCallback cb = delegate;
		if (cb != null) { cb.onTransitionCleanup(list, finished); }
		// Cleared so a callback set for one transition is not reused by the next.
		delegate = null;
	}

	@Override public final void onContentSwapped(PowerList list, ListItemState from, ListItemState to, boolean temporary, boolean zoom) {
		TransitionCallback cb = delegate;
		if (cb != null) cb.onContentSwapped(list, from, to, temporary, zoom);
	}

	@Override public final void onSwipeCancel(PowerList list) {
		list.scroller.settleTransition(false, false, false, true, 0, 0);
	}

	@Override public void onSwipeFling(PowerList list, float velocityX, float velocityY) {
		// Converts px/s to dp/s. For example, 1500 px/s at density 3 gives 500, exactly the fling
		// threshold.
		float velocitySignum = velocityX / list.getResources().getDisplayMetrics().density;
		ListLayoutState itemStore = list.itemStore;
		float swipeProgress = itemStore.progress;
		int flingVelocity = 500;
		boolean forward = itemStore.forward;
		boolean swap = false;
		// A fling of at least 500 dp/s decides by direction alone. Slower releases swap only past
		// 0.3 progress.
		if (Math.abs(velocitySignum) >= flingVelocity) {
			swap = forward ? velocitySignum >= flingVelocity : velocitySignum <= -flingVelocity;
			if (!forward) velocityY = -velocityY;
		} else if (swipeProgress > 0.3F) {
			swap = true;
		}
		// Near the end points (above 0.8 when swapping, below 0.2 otherwise) vertical velocity is
		// dropped.
		if (swap ? swipeProgress > 0.8F : swipeProgress < 0.2F) {
			velocityY = 0;
		}
		list.scroller.settleTransition(swap, true, false, true, swap ? list.getDragFactor() : list.getFlingFactor(), velocityY);
	}
}
