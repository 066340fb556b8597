package unnamed;

import android.view.View;
import android.view.ViewGroup;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Keeps the set of extra states of a view, refreshes its drawable state on change
 * and propagates the change to the child {@link ExtraStateTarget}s.
 * The view must be a {@link ViewGroup} implementing {@link ExtraStateTarget}.
 *
 * @see ExtraStateTarget
 * @see IntArraySet
 */
public final class ExtraStateDelegate implements ExtraStateTarget {

	/**
	 * Stays null until the first state is switched on; removing from a never-used delegate
	 * allocates nothing.
	 */
	@Nullable
	public IntArraySet extraState;

	@NonNull
	private View view;

	public ExtraStateDelegate(@NonNull View view) {
		this.view = view;
	}

	/**
	 * Adds or removes the state and notifies the view if the set has changed.
	 */
	@Override
	public final void setExtraState(int state, boolean on) {
		IntArraySet extraState = this.extraState;
		if (extraState == null) {
			if (!on) {
				return;
			}
			extraState = this.extraState = new IntArraySet(4);
		}

        // Linear search over the first size entries; index stays -1 when the state is absent.
        int[] values = extraState.values;
        int index = -1;
		for (int i = 0, size = extraState.size; i < size; i++) {
            if (values[i] == state) {
                index = i;
                break;
            }
        }

		// Only a real change refreshes and propagates. A child that is both a target and a
		// ViewGroup gets the state twice, once from its own propagation and once from the
		// recursion below; the second call is a no-op here.
		if (index != -1 /* contains */ && !on /* delete */) {
            if (index >= extraState.size) {
                throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + extraState.size);
            }
            int[] items = extraState.values;
            // Size is decremented first so it is both the last index and the copy length. With
            // size 5 and index 1, size becomes 4 and entries 2..4 move to 1..3.
            extraState.size--;
            if (extraState.ordered) {
                // Preserve order.
                System.arraycopy(items, index + 1, items, index, extraState.size - index);
            } else {
                // Move last element over the removed item.
                items[index] = items[extraState.size];
            }

            // The view must implement ExtraStateTarget, or the cast throws.
            view.refreshDrawableState();
			((ExtraStateTarget) view).propagateExtraState(state, on);
		} else if (index == -1 && on) {
			extraState.add(state);
			view.refreshDrawableState();
			((ExtraStateTarget) view).propagateExtraState(state, true);
		}
	}

	/**
	 * Passes the state to all descendant {@link ExtraStateTarget}s.
	 */
	@Override
	public final void propagateExtraState(int state, boolean on) {
		// The view must be a ViewGroup, or the cast throws.
		propagateToChildren((ViewGroup) view, state, on);
	}

	/**
	 * Walks the whole subtree, including below children that are not targets themselves.
	 */
	private void propagateToChildren(ViewGroup target, int state, boolean on) {
		for (int i = 0, size = target.getChildCount(); i < size; i++) {
			View layout = target.getChildAt(i);

			if (layout instanceof ExtraStateTarget) {
				((ExtraStateTarget) layout).setExtraState(state, on);
			}
			if (layout instanceof ViewGroup) {
				propagateToChildren((ViewGroup) layout, state, on);
			}
		}
	}

}
