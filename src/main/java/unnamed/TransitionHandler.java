/*
 * Base for click handlers that switch the list to its next layout. applyTransition asks the
 * transition manager to prepare, then aligns the next layout with the visible range and tells both
 * engines their settle directions. The subclasses differ only in the direction they pass and the
 * listener role they implement.
 */
package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class TransitionHandler extends BaseTransition {
	protected final boolean applyTransition(@NonNull final PowerList list, @Nullable TransitionManager.TransitionTarget transition, @Nullable TransitionManager.TransitionListener listener, boolean backward, boolean animate, boolean handleScrolling) {
		boolean handled = false;

		// A null transition returns false without touching delegate. The delegate is set before
		// prepare and cleared again when prepare declines.
		if(transition != null) {
			delegate = listener;
			
			if(list.getTransitionManager().prepare(transition, backward, animate, handleScrolling, this)) {
				LayoutItem engine = list.getLayoutEngine(), nextLayoutEngine = Utils.assertNonNull(list.getNextLayoutEngine());
				int engineStartIndex = engine.startIndex, start = engineStartIndex, end = engine.endIndex;
				// Scroll the next layout to the middle of the currently visible range
				if(start > 0 && end >= start) {
					// Midpoint of the visible range: start 10 and end 19 give 10 + 10 / 2 = 15. A
					// layout that starts at index 0 leaves the next layout unscrolled.
					engineStartIndex += ((end - start + 1) / 2);

					scrollLayoutTo(list, nextLayoutEngine, engineStartIndex);
				}
				// The two engines are told opposite directions. An engine that is a Measurer is
				// not recycled, even if it is also Recyclable.
				if(engine instanceof LayoutItem.Measurer) {
					((LayoutItem.Measurer)engine).onSettleStart(!backward, 0, 0);
				} else if(engine instanceof LayoutItem.Recyclable) {
					((LayoutItem.Recyclable)engine).recycle();
				}
				if(nextLayoutEngine instanceof LayoutItem.Measurer) {
					((LayoutItem.Measurer)nextLayoutEngine).onSettleStart(backward, 0, 0);
				} else if(nextLayoutEngine instanceof LayoutItem.Recyclable) {
					((LayoutItem.Recyclable)nextLayoutEngine).recycle();
				}
				handled = true;
			} else {
				this.delegate = null;
			}
		}
		
		return handled;
	}

	/**
	 * Long taps must never reach these handlers; reaching this throws.
	 */
	@Override public final boolean onLongTap(@NonNull PowerList list, float x, float y) {
		throw new AssertionError(this);
	}

	@Override
	public final void onEnd(@NonNull PowerList list, boolean backward) {
		super.onEnd(list, backward);
		
		list.stopScrolling();
	}
	
	/**********************************************
	 * Static inner classes
	 **********************************************/
	public static final class IndexedTransition extends TransitionHandler implements ListClickHandler.SelectionAware {
		/**
		 * Exposed only through getSelectedIndex; applyTransition does not use it, and this
		 * transition always runs forward.
		 */
		private int index;
		
		public IndexedTransition(int index) {
			this.index = index;
		}
		
		@Override public final int getSelectedIndex() {
			return index;
		}

		@Override public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionManager.TransitionTarget transition, int x, int y, boolean animate, boolean handleScrolling, @Nullable TransitionManager.TransitionListener listener) {
			return applyTransition(list, transition, listener, false, animate, handleScrolling);
		}
	}

	public static class ForwardTransition extends TransitionHandler implements ListClickHandler.TapListener {
		@Override public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionManager.TransitionTarget transition, int x, int y, boolean animate, boolean handleScrolling, @Nullable TransitionManager.TransitionListener listener) {
			return applyTransition(list, transition, listener, false, animate, handleScrolling);
		}
	}

	public static class ReverseTransition extends TransitionHandler implements ListClickHandler.ClickListener {
		@Override public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionManager.TransitionTarget transition, int x, int y, boolean animate, boolean handleScrolling, @Nullable TransitionManager.TransitionListener listener) {
			return applyTransition(list, transition, listener, true, animate, handleScrolling);
		}
	}
}
