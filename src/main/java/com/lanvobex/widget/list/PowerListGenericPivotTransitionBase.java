/*
 * Starts a list transition through the scroller and applies a pivot between the current and
 * pending item states, with all offsets zero. The subclass fixes the direction: the forward
 * subclass passes flags false and true to applyTransition, and the back subclass passes true and
 * false.
 */
package com.lanvobex.widget.list;

import internal.AppState;
import internal.ListItemState;
import internal.ListLayoutState;
import internal.ListScroller;
import internal.TransitionCallback;
import internal.TransitionRequest;

public abstract class PowerListGenericPivotTransitionBase extends PowerListTransitionBase {
	public final boolean forward;

	public PowerListGenericPivotTransitionBase(boolean forward) {
		this.forward = forward;
	}

	@Override
	public final boolean startTransition(PowerList list, TransitionRequest r, int layoutId, int pendingId, boolean removeUnderlying, boolean zoom,
			TransitionCallback callback) {
		// Held so the base class can forward events to it, and cleared on both failure paths so a
		// failed start leaves no callback behind.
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
			boolean forward = this.forward;
			AppState.applyTransition(from, to, 0, 0, 0, 0, !forward, forward);
			return true;
		}
		delegate = null;
		return false;
	}

	public static final class PowerListForwardGenericPivotTransition extends PowerListGenericPivotTransitionBase implements TransType.TransTypeForwardNavigation {
		public PowerListForwardGenericPivotTransition() {
			super(true);
		}
	}

	public static final class PowerListBackGenericPivotTransition extends PowerListGenericPivotTransitionBase implements TransType.TransTypeBackNavigation {
		public PowerListBackGenericPivotTransition() {
			super(false);
		}
	}
}
