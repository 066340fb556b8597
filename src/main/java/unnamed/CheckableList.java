/*
 * Tracks which list positions are checked while the owning PowerList is in check mode, and drives
 * the animated exit from that mode. startCheckMode allocates one int per list position, and
 * checkedStates being non-null means check mode is active. toggleItem, checkAll and updateCheckBox
 * read and write those states and sync the visible Checkable2 views. commitCheckMode rewrites the
 * states in place into a list of unchecked positions and installs it as a position mapper, so
 * checked rows collapse away during a transition. The animationState field then steps from
 * COLLAPSE to COLLAPSED to ANIMATION_TO_CLEARED and back to NONE, through animationListener and
 * updateAnimationState.
 */
package unnamed;

import android.view.View;

import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.PowerList.PositionMapper;
import com.lanvobex.widget.PowerList.SelectionFilter;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ItemProvider.IdSource;
import unnamed.ItemProvider.IndexProvider;
import unnamed.LayoutItem.ItemConsumer;
import unnamed.LayoutItem.ItemLifecycle;
import unnamed.LayoutItem.PositionListener;
import unnamed.LayoutItem.Recyclable;
import unnamed.LayoutItem.Tag;
import unnamed.ListItem.Checkable2;

/**
 * Encapsulates internal PowerList check mode properties and implementation.
 */
public final class CheckableList {
	/**
	 * Owning list; every layout, provider, modal-state and callback access goes through it.
	 */
	@NonNull
	final PowerList powerList;

	/**
	 * Item check states. 0 means not checked, non-0 checked.
	 * Check mode is active while this is != null.
	 */
	@Nullable
	public int[] checkedStates;
	/** Number of checked items */
	public int checkedCount;
	/**
	 * Number of checkable items, recomputed by updateTotalCount; it is compared against
	 * checkedCount to report "all selected", and is 0 once checkedStates is null.
	 */
	public int totalCount;
	/**
	 * Snapshot written by storeCheckedIds and read back by restoreCheckedStates; it holds whatever
	 * getCheckedIds produced.
	 */
	@Nullable
	protected long[] checkedIds;

	/** Optional filter passed to {@link #startCheckMode(SelectionFilter)} */
	@Nullable
	protected SelectionFilter selectionFilter;

	public CheckableList(@NonNull PowerList powerList) {
		this.powerList = powerList;
	}


	//******************************************************************************************************************
	// Check mode
	//******************************************************************************************************************
	/** Returns true if all items checked */
	public final boolean isAllChecked() {
		// With an IndexProvider, the target count is the provider's index for the full list count
		// rather than the array length, so positions the provider does not map are not required to
		// be checked.
		final int[] a = checkedStates;
		if (a != null) {
			final ItemProvider provider = powerList.getProvider();
			final int n;
			if (provider instanceof IndexProvider) n = ((IndexProvider) provider).getIndexFor(powerList.getCount());
			else n = a.length;

			return checkedCount == n;
		}
		return false;
	}

	public final int getCheckedCount() {
		return checkedCount;
	}

	/**
	 * Returns 'checkedStates' array which contains check value for every item.
	 * View position than is the index in this array
	 */
	@SuppressWarnings("null")
	@Nullable
	public final int[] getCheckedStates() {
		return checkedStates;
	}

	@NonNull
	public final int[] getCheckedPositions() {
		// The result is sized by checkedCount, not by scanning, so the j guard stops writes past
		// the end if checkedCount ever exceeds the real number of non-zero entries. If
		// checkedCount is larger, the tail stays 0. For example, states [0,1,1] with count 2 give
		// [1,2].
		final int[] indices = new int[checkedCount];
		final int[] a = checkedStates;
		if ((a != null) && (checkedCount > 0)) {
			for (int j = 0, i = 0; i < a.length; i++) {
				if ((a[i] != 0) && (j < checkedCount)) { // Don't write outside of the result array
					indices[j++] = i;
				}
			}
		}

		return indices;
	}

	@NonNull
	public final long[] getCheckedIds() {
		// Same scan as getCheckedPositions, but each stored value is the index of a checked entry
		// widened to long. States [1,0,1] give [0,2].
		final long[] indices = new long[checkedCount];
		final int[] a = checkedStates;
		if ((a != null) && (checkedCount > 0)) {
			for (int j = 0, i = 0; i < a.length; i++) {
				if ((a[i] != 0) && (j < checkedCount)) { // Don't write outside of the result array
					indices[j++] = i;
				}
			}
		}

		return indices;
	}

	/** PowerList check implementation */
	public final void updateCheckBox(@NonNull ListItem.Checkable2 checkBox, int viewPos2) {
		// viewPos2 must be a valid index into checkedStates. While a commit animation runs, every
		// box is shown unchecked, because the array no longer holds check flags at that point.
		final int[] lcheckedStates = checkedStates;
		if (lcheckedStates != null) { // Check Mode is active
			checkBox.setCheckable(true, 0);

			if (animationState != ANIMATION_STATE_NONE) { // Don't change check during animation
				checkBox.onCheckChanged(false, false);
			} else {
				final boolean checked = (lcheckedStates[viewPos2] != 0);
				checkBox.onCheckChanged(checked, false);
			}
		} else {
			checkBox.setCheckable(false, 0);
		}
	}

	public final boolean startCheckMode(@Nullable SelectionFilter filter) {
		// Refused during any collapse animation, since checkedStates may then hold mapper data.
		if (animationState != ANIMATION_STATE_NONE) return false;

		final PowerList list = powerList;
		final int modalState = list.getModalState();

		// Modal state 1 is check mode, so this returns true. Any other non-zero modal state blocks
		// check mode and returns false.
		if (modalState != 0) {
			return modalState == 1; // Already in check mode
		} else if (checkedStates != null) { // already active?
			return true;
		}

		final LayoutItem layout = list.getLayoutEngine();
		// Only layouts implementing Tag support check mode.
		if (!(layout instanceof Tag)) {
			return false;
		}

		if (layout instanceof PositionListener) {
			((PositionListener) layout).onPositionChanged(list.moveableAbHeight);
		}

		selectionFilter = filter;
		// One entry per list position, all starting at 0, which means unchecked.
		checkedStates = new int[list.getCount()];
		checkedCount = 0;
		updateTotalCount();

		list.onSelectionModeStarted();

		// The movable bar is hidden while boxes are shown. clearCheckState re-notifies the layout
		// of its height on exit.
		list.setMoveableAbTemporarilyHidden(true);
		setCheckBoxesVisible(true);

		return true;
	}

	/**
	 * Walks the live item ring from the end and animates each checkbox over 250 ms. Cached items
	 * are skipped because they have no visible view.
	 */
	private void setCheckBoxesVisible(boolean checkable) {
		final ListItem[] a = powerList.itemRing.items;
		for (int i = a.length - 1; i >= 0; i--) {
			final ListItem item = a[i];
			if ((item != null) && !item.cached) {
				final View view = item.getView();
				if (view instanceof Checkable2) {
					((Checkable2) view).setCheckable(checkable, 250);
				}
			}
		}
	}

	public final boolean finishCheckMode() {
		final PowerList list = powerList;
		// Exit is only allowed from modal state 1 with states present and no collapse animation
		// running.
		if ((list.modalState != 1) || (checkedStates == null) || (animationState != ANIMATION_STATE_NONE)) return false;

		// While a transition is running, it only reports a selection update and check mode stays
		// on. Otherwise it hides the boxes, clears the state and notifies the list.
		if (list.getTransitionState() != 0) {
			list.onSelectionUpdated();
		} else {
			setCheckBoxesVisible(false);
			clearCheckState();
			list.onSelectionModeEnded();
		}

		return true;
	}

	/**
	 * @param animateItems whether to animate check boxes also
	 */
	public final void checkAll(boolean checked, boolean animateItems) {
		final PowerList list = powerList;
		if ((list.modalState != 1) || (animationState != ANIMATION_STATE_NONE)) return;

		// 1. Fill new checkedStates
		final int[] lcheckedStates = UiUtils.assertNonNull(checkedStates);
		final ItemProvider provider = list.getProvider();
		// fillIndices sets the flags and returns how many it checked, so the provider decides
		// which positions count. Without it, every position is set to 1 or 0.
		if (provider instanceof IndexProvider) checkedCount = ((IndexProvider) provider).fillIndices(lcheckedStates, checked);
		else {
			checkedCount = checked ? lcheckedStates.length : 0;
			Arrays.fill(lcheckedStates, checked ? 1 : 0);
		}

		// 2. Iterate over current views and animate
		ItemTable ring = list.layoutState.items;
		// Only items with attached views are animated; the rest get their state through
		// updateCheckBox when they bind.
		if (ring != null) {
			final ListItem[] a = ring.items;

			for (int i = 0; i < a.length; i++) {
				final ListItem item = a[i];
				if ((item != null) && !item.cached) {
					final View view = item.view;
					if (view instanceof Checkable2) {
						((Checkable2) view).onCheckChanged(checked, animateItems);
					}
				}
			}
		}

		// Passes the requested flag directly as the "all selected" value, so unchecking all
		// reports false.
		list.onSelectionChanged(checked, totalCount);
	}

	/**
	 * Toggles item's check state.
	 * @return true if the item's check state has been toggled
	 */
	public final boolean toggleItem(@NonNull ListItem item) {
		final View view = item.getView();
		final PowerList list = powerList;
		if ((view == null) || (list.modalState != 1) || (animationState != ANIMATION_STATE_NONE)) return false;

		// The item's view-pool position is used as the index into checkedStates.
		final int posInArray = item.getViewPoolPos();
		final int[] lcheckedStates = checkedStates;
		if (lcheckedStates == null) return false;

		// A 0 entry means it was unchecked, so this toggle checks it.
		final boolean checked = (lcheckedStates[posInArray] == 0);

		if (view instanceof Checkable2) {
			((Checkable2) view).onCheckChanged(checked, true);
		}

		if (checked) {
			lcheckedStates[posInArray] = 1;
			checkedCount++;
		} else {
			lcheckedStates[posInArray] = 0;
			checkedCount--;
		}
		// Recomputed on every toggle, so the list is told when the last remaining item gets
		// checked.
		final boolean selectedAll = checkedCount == totalCount;

		list.onSelectionChanged(selectedAll, totalCount);
		return true;
	}

	/**
	 * Swaps check mode check boxes with position mapper which works with check states == false
	 * @return true in case commit animation has been started
	 */
	public final boolean commitCheckMode() {
		final PowerList list = powerList;
		// Needs check mode active, no transition running, states present and no collapse in
		// progress.
		if ((list.getModalState() != 1) || (list.transitionState != 0) || (checkedStates == null) || (animationState != ANIMATION_STATE_NONE)) {
			return false;
		}

		final LayoutItem layout = list.getLayoutEngine();

		// 1. Create position mapper and cache to skip already known items in the loop below
		final int[] lcheckedStates = checkedStates;
		final int startIndex = layout.startIndex;
		final int endIndex = layout.endIndex;
		final int[] indices = new int[endIndex - startIndex + 1];
		Arrays.fill(indices, -1);

		// Compacts in place: each unchecked position k is written to slot unchecked, which is
		// never past k, so no unread entry is overwritten. Checked positions inside the visible
		// window go to indices. For example, states [1,0,0,1,0] with a window of 0..4 become
		// [1,2,4,...] and indices becomes [0,3,-1,-1,-1].
		final int len = lcheckedStates.length;
		int unchecked = 0;
		int visible = 0;
		for (int k = 0; k < len; k++) {
			if (lcheckedStates[k] == 0) lcheckedStates[unchecked++] = k; // Not checked item
			else {
				if ((k >= startIndex) && (k <= endIndex)) {
					indices[visible++] = k; // Visible item
				}
			}
		}
		// Slots past the compacted prefix are set to -1, giving [1,2,4,-1,-1] in the example.
		for (int k = unchecked; k < len; k++) {
			lcheckedStates[k] = -1; // Clear after count'ed positions
		}
		// Rows remaining after the collapse: 5 minus 2 checked gives 3 in the example, and that is
		// the count the mapper reports.
		final int count = checkedStates.length - checkedCount;

		final int layoutIndex = list.getLayoutIndex();
		// With layout index 0, fake items later copy metrics into slot 1 instead of 0.
		final boolean animationDisabled = layoutIndex == 0;

		final ItemConsumer itemConsumer = (layout instanceof ItemConsumer) ? (ItemConsumer) layout : null;
		final ItemLifecycle itemLifecycle = (layout instanceof ItemLifecycle) ? (ItemLifecycle) layout : null;

		final PositionMapper positionMapper = new CheckedPositions(lcheckedStates, count);
		final ItemTable itemCache = UiUtils.assertNonNull(list.getItemsFor(layout));

		// 2. Save final metrics
		final int layoutStartIndex = layout.startIndex;

		// Snapshot of the current on-screen metrics, indexed by position minus the old startIndex.
		// Step 7 uses it to start surviving items where they sat before the re-layout.
		final LayoutResult[] finalMetrics = new LayoutResult[layout.endIndex - layout.startIndex + 1];
		for (int a = layout.startIndex, b = 0; a <= layout.endIndex; a++, b++) {
			final ListItem item = itemCache.getItem(a);
			if (item != null) {
				final LayoutResult itemRes = item.getMetrics(layoutIndex);
				finalMetrics[b] = new LayoutResult(itemRes);
			}
		}

		// 3. Now create data needed for post processing of items being recycled
		if (itemLifecycle != null) {
			// Each visible checked row has its view detached into a throwaway ListItem positioned
			// at -1000. The item keeps its old metrics so the layout can animate it out. The loop
			// stops at the first -1, because indices is filled from the front.
			final ListItem[] viewsToRecycle = new ListItem[indices.length];
			for (int i = 0; i < indices.length; i++) {
				final int pos = indices[i];
				if (pos == -1) break;

				final ListItem item = itemCache.getItem(pos);
				if ((item == null) || (item.getView() == null)) continue;

				final ItemProvider provider = UiUtils.assertNonNull(item.getProvider());
				final View view = UiUtils.assertNonNull(item.detachView(true));

				final ListItem item2 = new ListItem(false);
				// A negative position marks the item as removed.
				item2.position = -1000; // Fake removed item
				item2.attach(view, item.getType(), provider);

				final LayoutResult itemRes = item.getMetrics(layoutIndex);
				item2.getOrCreateMetrics(layoutIndex).copyFrom(itemRes);

				itemLifecycle.onDetach(item2);

				viewsToRecycle[i] = item2;
			}

			animItems = viewsToRecycle;
		}

		// 4. Mark animation active
		animationState = ANIMATION_STATE_COLLAPSE;

		// 5. Change mapper
		list.setPositionMapper(layout, positionMapper);

		// 6. Re-layout
		list.resetAllItems();
		// The first layout pass uses the new mapper, so positions now count only unchecked rows.
		list.commitLayout(true, false);

		// 7. Relocate metrics
		for (int transitionPos = layout.startIndex; transitionPos <= layout.endIndex; transitionPos++) {
			// Maps each new window position back to its provider position to find where that row
			// was in the old snapshot.
			final int position = positionMapper.mapToProvider(transitionPos);

			final ListItem item = itemCache.getItem(transitionPos);
			if (item != null) {
				// For example, in the first trace new position 1 maps to provider position 2,
				// which gives slot 2 of finalMetrics.
				final int layoutPos2 = position - layoutStartIndex;

				final LayoutResult itemRes = item.getMetrics(layoutIndex);
				if (itemRes != null) {
					// Rows that were on screen start from their old metrics with all dirty bits
					// set. Rows from off screen start just above or just below the layout bounds,
					// depending on which side they came from.
					if ((layoutPos2 >= 0) && (layoutPos2 < finalMetrics.length)) {
						final LayoutResult finalRes = finalMetrics[layoutPos2];
						if (finalRes != null) {
							itemRes.copyFrom(finalRes);
							itemRes.dirtyBits = 0xFFFFF; // All dirty bits
						}
					} else {
						if (layoutPos2 < 0) {
							itemRes.setLocation(layout.bounds.left, layout.bounds.top - itemRes.getHeight());
						} else {
							itemRes.setLocation(layout.bounds.left, layout.bounds.bottom);
						}
					}
				}
			}
		}

		// The second layout pass commits the start positions that were just rewritten.
		list.commitLayout(false, true);

		// 8.
		setCheckBoxesVisible(false); // Do it immediately, simpler

		// 9.
		if (list.transitionManager.prepareTransition(true, animationListener, false)) {
			// The states now hold mapper data, so check mode counts as ended from here on.
			checkedStates = null;
			if (layout instanceof Recyclable) ((Recyclable) layout).recycle();

			if (itemLifecycle != null) {
				// 10. Set final metrics for fake removed items
				for (ListItem item : UiUtils.assertNonNull(animItems)) {
					if (item == null) continue;

					final LayoutResult itemRes = item.getMetrics(layoutIndex);
					// Copies the fake item's current metrics into the layout's target slot. The
					// layout then fades it out, or its alpha is set to 0 directly.
					item.getOrCreateMetrics(animationDisabled ? 1 : 0).copyFrom(itemRes);

					if (itemConsumer != null) {
						itemConsumer.accept(item, animationDisabled ? 1 : 0);
					} else {
						final LayoutResult itemRes2 = item.getMetrics(animationDisabled ? 1 : 0);
						if (itemRes2 != null) {
							itemRes2.setAlpha(0);
						}
					}
				}
			}

			// 11. Run
			list.onSelectionModeEnded();
			// Hands off to the transition manager; animationListener.onEnd finishes cleanup when
			// it ends.
			list.transitionManager.runTransition(true, true, false, false, 0.5F, 0);

			if (list.isLayoutEnabled()) list.layoutAlreadyDone();

			return true;
		}

		// Transition not prepared: undo the mapper and end check mode
		animationState = ANIMATION_STATE_COLLAPSED;
		// Without a transition, the end path runs at once. Because the state is COLLAPSED, onEnd
		// drops the mapper and clears check state immediately.
		animationListener.onEnd(list, true);

		return false;
	}

	/**
	 * Advances the collapse state machine. COLLAPSE becomes COLLAPSED once the list reports
	 * transition state 3. ANIMATION_TO_CLEARED removes the mapper, re-lays out unless data is
	 * changing, and returns to NONE.
	 */
	final void updateAnimationState() {
		final PowerList list = powerList;
		if (animationState == ANIMATION_STATE_NONE) return;
		if (animationState == ANIMATION_STATE_COLLAPSED) return; // Wait for the transition end to finish check cleanup

		if (animationState == ANIMATION_STATE_COLLAPSE) {
			if (list.transitionState == 3) { // Let the initial animation run
				animationState = ANIMATION_STATE_COLLAPSED;
			}
		} else if (animationState == ANIMATION_STATE_ANIMATION_TO_CLEARED) {
			// Only the current layout engine's mapper is cleared.
			final LayoutItem layout = list.layoutState.engine;
			if (layout != null) list.clearPositionMapper(layout);

			if (!list.dataChanging) {
				list.commitLayout(true, true); // Mapper is removed, re-layout with the real data
			}

			animationState = ANIMATION_STATE_NONE;
		}
	}

	/**
	 * Position mapper over the compacted array from commitCheckMode: visible position i maps to
	 * positions[i], the i-th unchecked provider position.
	 */
	public static final class CheckedPositions implements PositionMapper {
		@NonNull
		private final int[] positions;
		private final int count;

		public CheckedPositions(@NonNull int[] positions, int count) {
			this.positions = positions;
			this.count = count;
		}

		@Override
		public final int mapToProvider(int position) {
			// There is no bounds check, so callers must stay below count.
			return positions[position];
		}

		@Override
		public final int mapCount(int position) {
			// Always returns the unchecked total, whatever position is passed.
			return count;
		}
	}

	/**
	 * Call after the item count changes while in check mode, so the "all selected" flag stays
	 * consistent.
	 */
	public final void updateCounts() {
		if (checkedStates != null) {
			updateTotalCount();
			powerList.onSelectionChanged(checkedCount == totalCount, totalCount);
		}
	}

	/**
	 * The total mirrors isAllChecked: an IndexProvider's index for the full count, otherwise the
	 * raw list count.
	 */
	private void updateTotalCount() {
		if (checkedStates != null) {
			final ItemProvider provider = powerList.getProvider();
			if (provider instanceof IndexProvider) {
				totalCount = ((IndexProvider) provider).getIndexFor(powerList.getCount());
			} else {
				totalCount = powerList.getCount();
			}
		} else {
			totalCount = 0;
		}
	}

	/** Stores ids of the checked items to the provider, if it supports that */
	public final void storeCheckedIds(@NonNull ItemProvider provider) {
		// A pending mapper clear is finished first, so state is settled before ids are captured.
		if (animationState == ANIMATION_STATE_ANIMATION_TO_CLEARED) {
			updateAnimationState();
		}
		if ((checkedStates != null) && (checkedCount > 0)) {
			if (provider instanceof IdSource) {
				// The provider keeps these values and restoreCheckedStates later passes them back.
				// Without IdSource, nothing is stored.
				final long[] ids = getCheckedIds();
				((IdSource) provider).reserveIds(ids);
				checkedIds = ids;
			} else {
				checkedIds = null;
			}
		}
	}

	/** Rebuilds check states from the stored ids, or resets them */
	public final void restoreCheckedStates(@NonNull ItemProvider provider) {
		if (checkedStates != null) {
			final PowerList list = powerList;
			final long[] ids = checkedIds;
			if ((ids != null) && (checkedCount > 0)) {
				// States are rebuilt only when the same provider is still attached; fetchIds fills
				// the new array and returns the checked count. Otherwise the stored ids are
				// dropped.
				if (provider == list.getProvider()) {
					final int[] states = new int[list.getCount()];
					final int count = (provider instanceof IdSource) ? ((IdSource) provider).fetchIds(ids, states) : 0;
					checkedStates = states;
					checkedCount = count;
					return;
				}
				checkedIds = null;
			}
			// The fallback keeps check mode on but unchecks everything, sized to the current
			// count.
			checkedStates = new int[list.getCount()];
			checkedCount = 0;
		}
	}

	/**
	 * Collapse animation states in order: NONE, then COLLAPSE while commitCheckMode lays out,
	 * COLLAPSED once the transition is ready, then ANIMATION_TO_CLEARED until the mapper is
	 * removed.
	 */
	protected static final int ANIMATION_STATE_NONE = 0;
	protected static final int ANIMATION_STATE_COLLAPSE = 1;
	/** Transition is ready, waiting for its end */
	protected static final int ANIMATION_STATE_COLLAPSED = 2;

	/**
	 * Transition has ended, position mapper is to be cleared
	 */
	protected static final int ANIMATION_STATE_ANIMATION_TO_CLEARED = 3;

	/**
	 * Each check-mode entry point returns early unless this is NONE.
	 */
	protected int animationState = ANIMATION_STATE_NONE;

	@Nullable
	protected ListItem[] animItems;

	@NonNull
	private final TransitionManager.NoOpListener animationListener = new TransitionManager.NoOpListener() {
		@Override
		public final void onEnd(@NonNull PowerList list, boolean cancelled) {
			// 1. Clear animation items
			if (animItems != null) {
				final LayoutItem layout = powerList.layoutState.engine;
				if (layout instanceof ItemLifecycle) {
					final ItemLifecycle l = (ItemLifecycle) layout;
					final ListItem[] a = animItems;

					for (int i = 0; i < a.length; i++) {
						final ListItem item = a[i];
						if (item != null) {
							l.onAttach(item);
							item.recycle();
						}
					}
				}
				animItems = null;
			}

			// 2.
			if (animationState == ANIMATION_STATE_COLLAPSED) {
				// The mapper is cleared immediately only when the transition was already ready. In
				// the other case the clear waits for the next updateAnimationState call, for
				// example from storeCheckedIds.
				animationState = ANIMATION_STATE_ANIMATION_TO_CLEARED;
				updateAnimationState();
			} else {
				animationState = ANIMATION_STATE_ANIMATION_TO_CLEARED;
			}

			// Aborted even on a normal end, so the list leaves transition mode before check state
			// is cleared.
			list.abortTransition(false);

			list.onSelectionModeEnded();
			clearCheckState();

			list.stopScrolling();
		}
	};

	/**
	 * Leaves check mode: drops states, count and filter, lets the layout re-place the movable bar,
	 * and resets touch interaction.
	 */
	protected final void clearCheckState() {
		checkedStates = null;
		checkedCount = 0;
		selectionFilter = null;

		final LayoutItem layout = powerList.getLayoutEngine();
		if (layout instanceof PositionListener) {
			((PositionListener) layout).onPositionChanged(powerList.moveableAbHeight);
		}

		powerList.clearTouchInteractivity();
	}
}
