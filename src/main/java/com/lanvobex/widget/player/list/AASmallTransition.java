/*
 * Runs a list transition that swaps the position stored on the current TransitionItemState.
 * startTransition stores originalPosition there and keeps the old value in previousPosition, but
 * only when the scroller is idle, the two positions differ and the scroller accepts this
 * transition. onTransitionEnd writes previousPosition back unless the user scrolled manually.
 * While the layout state is 3 and this transition is active, resolveTransitionTarget calls
 * animateTo with true or false, depending on which of the two positions is stored.
 */
package com.lanvobex.widget.player.list;

import shared.ListItemState;
import shared.ListLayoutState;
import shared.ListScroller;
import shared.TransitionCallback;
import shared.TransitionItemState;
import shared.TransitionRequest;

import com.lanvobex.widget.list.PowerList;
import com.lanvobex.widget.list.PowerListTransitionBase;

public final class AASmallTransition extends PowerListTransitionBase {

	/**
	 * -1 means no position is saved.
	 */
	public int previousPosition = -1;
	public int originalPosition;

	@Override
	public final boolean startTransition(PowerList powerList, TransitionRequest request, int firstShownPosition, int bottomShownPosition, boolean isLegacy,
	                               boolean hasHeader, TransitionCallback callback) {

		ListScroller scroller = powerList.scroller;
		// Cleared on every call with an idle scroller. If the scroller refuses the transition, the new value stays, but
		// the saved position is left untouched.
		if (!scroller.busy) {
			previousPosition = -1;
		}

		ListItemState current = powerList.itemStore.getCurrent();
		// Example: stored 2 and originalPosition 5 set previousPosition to 2. If the scroller
		// accepts, 5 is stored, and a normal end writes 2 back.
		int newPosition = originalPosition;
		if (!scroller.busy && current instanceof TransitionItemState) {
			TransitionItemState savedState = (TransitionItemState) current;
			int prevPosition = savedState.savedPosition;
			if (prevPosition != newPosition) {
				previousPosition = prevPosition;
				if (scroller.requestTransition(hasHeader, this)) {
					savedState.savedPosition = newPosition;
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public final void onTransitionEnd(PowerList powerList, boolean manuallyScrolled) {
		// After a manual scroll, originalPosition stays stored and previousPosition keeps its
		// value.
		if (!manuallyScrolled) {
			// Restores the position saved before the transition
			ListItemState current = powerList.itemStore.getCurrent();
			if (current instanceof TransitionItemState) {
				((TransitionItemState) current).savedPosition = previousPosition;
				previousPosition = -1;
			}
		}

		super.onTransitionEnd(powerList, manuallyScrolled);
	}

	public final boolean resolveTransitionTarget(PowerList powerList) {
		ListItemState current = powerList.itemStore.getCurrent();
		ListScroller scroller = powerList.scroller;
		ListLayoutState ls = powerList.itemStore;
		if (ls.state == 3
				&& current instanceof TransitionItemState
				&& scroller.activeTransition == this) {
			TransitionItemState oldState = (TransitionItemState) current;
			if (oldState.savedPosition == originalPosition) {
				scroller.animateTo(true, false, false, 0f);
			} else if (oldState.savedPosition == previousPosition) {
				scroller.animateTo(false, false, false, 0f);
			}
		}

		// The result depends only on the layout state, whether or not an animation was started.
		return (ls.state == 0);
	}
}
