/*
 * Starts a list transition through the scroller with this object as the callback, and keeps the
 * caller's callback in delegate so the base class can forward events to it. It then fades the
 * current and pending item states.
 */
package com.lanvobex.widget.list;

import internal.FadeableItemState;
import internal.ListItemState;
import internal.ListLayoutState;
import internal.ListScroller;
import internal.TransitionCallback;
import internal.TransitionRequest;

public final class PowerListGenericFadeTransition extends PowerListTransitionBase implements TransType.TransTypeFade {
	@Override public final boolean startTransition(PowerList list, TransitionRequest r, int layoutId, int pendingId, boolean removeUnderlying, boolean zoom, TransitionCallback callback) {
		// Set before the scroller starts so a callback fired during the start reaches it; cleared
		// again on each false return.
		delegate = callback;
		if (r != null) {
			ListScroller scroller = list.scroller;
			if (!scroller.startTransition(r, true, removeUnderlying, zoom, this)) {
				delegate = null;
				return false;
			}

			ListLayoutState itemStore = list.itemStore;
			ListItemState from = itemStore.getCurrentState();
			ListItemState to = (ListItemState)itemStore.pending.item;
			// Fading runs only when a pending item exists, and each side fades only if it supports
			// fading.
			if (to != null) {
				if (from instanceof FadeableItemState) ((FadeableItemState)from).applyFade();
				if (to instanceof FadeableItemState) ((FadeableItemState)to).applyFade();
			}
			return true;
		}
		delegate = null;
		return false;
	}
}
