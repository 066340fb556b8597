/*
 * Runs a header-to-item list transition that can also carry a dragged item across and line up a
 * header title with an item title. startTransition reads drag info from the current state and
 * starts the scroller with this object as the callback. When a drag position can be filled, it
 * saves the list, drag info and state so that onTransitionEnd can hand the dragged view back
 * through restoreDrag. When both states expose matching holders, it records both titles and a
 * scene tag and hides the item title during the animation; onTransitionCleanup shows it again.
 * Four concrete subclasses fix the forward and swipe flags.
 */
package com.lanvobex.widget.list;

import common.ActivityUtils;
import internal.AppState;
import internal.BackgroundAware;
import internal.BusMessageTarget;
import internal.DragInfo;
import internal.ItemAnimState;
import internal.ItemHolder;
import internal.ItemPosition;
import internal.ListItemState;
import internal.ListLayoutState;
import internal.ListScroller;
import internal.ScrollableItemState;
import internal.SceneItemHandler;
import common.StringUtils;
import internal.TransitionCallback;
import internal.TransitionRequest;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.FastTextView;

import kotlin.math.MathKt;

public abstract class PowerListHeaderToItemTransitionBase extends PowerListTransitionBase implements TransType.TransTypeHeaderToItem, BackgroundAware {
	/**
	 * Saved only when a drag position is filled; onTransitionEnd uses these fields and always
	 * clears them.
	 */
	public PowerList pendingList;
	public DragInfo pendingInfo;
	public ScrollableItemState fromLayout;
	/**
	 * Found on the header title under the scene id; its bounds are moved to line up with the item
	 * title.
	 */
	public BusMessageTarget pendingTag;

	public FastTextView headerTitle, itemTitle;
	public boolean transitionActive, titleHidden;

	public static abstract class PowerListHeaderToItemTransition extends PowerListHeaderToItemTransitionBase {
		public final boolean forward;
		public final boolean swipe;

		public PowerListHeaderToItemTransition(boolean forward, boolean swipe) {
			this.forward = forward;
			this.swipe = swipe;
		}

		@Override public final boolean startTransition(PowerList list, TransitionRequest r, int layoutId, int pendingId, boolean removeUnderlying, boolean zoom,
				TransitionCallback callback) {
			ListItemState pending;
			// A null request returns before delegate is assigned.
			if (r == null) return false;
			pending = (ListItemState)r.item;

			delegate = callback;

			ListLayoutState itemStore = list.itemStore;
			ListItemState from = itemStore.getCurrentState();
			FastTextView itemTitle = null;
			boolean fromScrollable = from instanceof ScrollableItemState;
			DragInfo info = null;
			if (fromScrollable) {
				ItemAnimState animState = ((ScrollableItemState)from).animState;
				if (animState != null && StringUtils.hasDragInfo(animState.dragInfo)) {
					info = animState.dragInfo;
					// The drop index is recorded before the scroller starts, so restoreDrag can
					// read it when the transition ends.
					info.dropIndex = pendingId;
				}
			}

			ListScroller scroller = list.scroller;
			boolean forward = this.forward;
			// Unlike in the generic transitions, the second argument follows the forward flag.
			if (!scroller.startTransition(r, forward, removeUnderlying, zoom, this)) {
				delegate = null;
				return false;
			}

			int itemLeft = 0;
			int itemTop = 0;
			int itemWidth = 0;
			int itemHeight = 0;

			// Drag handling runs only for a pending index other than -1 and only when drag info is
			// present.
			if (pendingId != -1 && info != null) {
				transitionActive = AppState.isActiveAt(pending, pendingId);

				// Layout stays locked while positions are read and is released by
				// setLayoutLock(false, true) after offsets and clipping are applied; the current
				// state is read again after locking.
				itemStore.setLayoutLock(true, false);
				ListItemState current = itemStore.getCurrentState();

				ItemPosition dragPos = null;
				boolean dragTarget = ActivityUtils.isDragTarget(pending, info.sourceIndex, pendingId);
				if (dragTarget) {
					ItemAnimState animState;
					if (current instanceof ScrollableItemState) {
						animState = ((ScrollableItemState)current).animState;
					} else animState = null;

					if (animState != null && animState.isAnimatable()) {
						dragPos = new ItemPosition();
						if (ActivityUtils.fillPosition(pending, info.sourceIndex, pendingId, dragPos)) {
							this.pendingList = list;
							this.pendingInfo = info;
							this.fromLayout = (ScrollableItemState)current;
							// Direction 0 stores the drag position as the holder's start position,
							// and any other value stores it as the end position.
							if (pending.state.direction == 0) {
								animState.holder.startPosition = dragPos;
							} else {
								animState.holder.endPosition = dragPos;
							}
						} else dragPos = null;
					}
				}
				// Without a filled drag position the item rectangle stays all zero, and that zero
				// rectangle then feeds the vertical offset and the clip.
				if (dragPos != null) {
					itemLeft = dragPos.left;
					itemTop = dragPos.top;
					itemWidth = dragPos.width();
					itemHeight = dragPos.height();
				}
			}
			boolean hasScenes = false;
			if (fromScrollable && pending instanceof ScrollableItemState) {
				ItemAnimState fromAnim = ((ScrollableItemState)from).animState;
				ItemAnimState toAnim = ((ScrollableItemState)pending).animState;
				if (fromAnim != null && toAnim != null && toAnim.isAnimatable()) {
					View fromItem = fromAnim.holder.itemView;
					if (fromItem != null) {
						int dir;
						// The destination uses the opposite of the current state's direction: 0
						// maps to 1, and any other value maps to 0.
						if (from.state.direction == 0) {
							dir = 1;
						} else {
							dir = 0;
						}
						ItemHolder dest = toAnim.holder;
						ItemHolder source = fromAnim.alternateHolder;
						ItemPosition destPos = dest.getPosition(dir);
						if (source != null && !source.detached) {
							View sourceItem = source.itemView;
							ViewGroup fromView = sourceItem instanceof ViewGroup ? (ViewGroup)sourceItem : null;
							View toItem = dest.itemView;
							ViewGroup toView = toItem instanceof ViewGroup ? (ViewGroup)toItem : null;
							ItemPosition sourcePosition = source.getPositionFor(from.state.direction);
							// Scene matching needs both item views to be ViewGroups and both
							// positions to be non-empty.
							if (fromView != null && toView != null && destPos != null && !destPos.isEmpty() && !sourcePosition.isEmpty()) {
								ItemPosition newDestPos = source.getPositionFor(dir);
								// The source holder's position for the opposite direction is
								// overwritten with the destination's, and its scene id is kept
								// only if it is scene_header_1; otherwise it is set to 0.
								newDestPos.copyFrom(destPos);
								int sceneId = destPos.sceneId == R.id.scene_header_1 ? R.id.scene_header_1 : 0;
								newDestPos.setSceneId(sceneId);

								itemTitle = (FastTextView)toView.findViewById(R.id.title);
								this.itemTitle = itemTitle;
								this.headerTitle = (FastTextView)fromView.findViewById(R.id.title);
								// Scene id 0 is looked up under the _tag_scene_zero key instead.
								Object tag = headerTitle != null ? headerTitle.getTag(sceneId != 0 ? sceneId : R.id._tag_scene_zero) : null;
								this.pendingTag = tag instanceof BusMessageTarget ? (BusMessageTarget)tag : null;
								hasScenes = true;
							}
						}
					}
				}
			}
			int dx;
			// A swipe shifts by a full list width, negative when forward: a width of 1080 gives
			// -1080 forward and 1080 back.
			if (swipe) {
				dx = list.getWidth();
				if (forward) dx = -dx;
			} else {
				dx = 0;
			}
			// The second vertical offset is minus half the pending bounds height, plus the item's
			// top and height: with height 800, top 200 and item height 100 it is -400 + 100 + 200
			// = -100.
			AppState.applyTransition(from, pending, dx, 0, dx, -pending.bounds.height() / 2 + itemHeight + itemTop, true, false);
			// Clipping applies only to non-swipe transitions with matched scenes and a scrollable
			// pending state that holds more than one item.
			if (!swipe && hasScenes && pending instanceof ScrollableItemState && ((ScrollableItemState)pending).getItemCount() > 1) {
				int listWidth = list.getWidth();
				int listHeight = list.getHeight();
				if (from instanceof ScrollableItemState) {
					ScrollableItemState scrollableFrom = (ScrollableItemState)from;
					Rect clipRect = scrollableFrom.clipRect;
					if (clipRect == null) {
						clipRect = new Rect();
						scrollableFrom.clipRect = clipRect;
					}
					// The current state is clipped to the dragged item's rectangle.
					clipRect.set(itemLeft, itemTop, itemLeft + itemWidth, itemTop + itemHeight);
					scrollableFrom.clipMode = 2;
				}
				if (pending instanceof ScrollableItemState) {
					AppState.clipToBounds((ScrollableItemState)pending, itemLeft, itemTop, itemLeft + itemWidth, listWidth, listHeight);
				}
			}
			itemStore.setLayoutLock(false, true);

			// Read back from the field, which this call sets only when scenes matched.
			itemTitle = this.itemTitle;
			if (itemTitle != null) {
				// titleHidden records that this transition hid the title, so cleanup restores only
				// what it changed.
				if (itemTitle.getVisibility() == View.VISIBLE) {
					itemTitle.setVisibility(View.INVISIBLE);
					titleHidden = true;
				}
				FastTextView headerTitle = this.headerTitle;
				BusMessageTarget tag = this.pendingTag;
				if (headerTitle != null && tag != null) {
					// Shift fading item title to match header title
					int sdx = MathKt.roundToInt((headerTitle.getDrawableX() - itemTitle.getDrawableX()) * itemTitle.getScaleX());
					// The offset is the drawable gap scaled by the item title's scale: header x
					// 40, item x 10 and scale 1.5 give 45.
					int sdy = MathKt.roundToInt((headerTitle.getDrawableY() - itemTitle.getDrawableY()) * itemTitle.getScaleY());
					Rect bounds = tag.bounds;
					// The tag bounds keep their size, move to the item title's left and top, and
					// are then shifted back by the offset, so a left of 100 becomes 55.
					bounds.set(itemTitle.getLeft(), itemTitle.getTop(), itemTitle.getLeft() + bounds.width(), itemTitle.getTop() + bounds.height());
					bounds.offset(-sdx, -sdy);
				}
			}
			return true;
		}

		public static final class PowerListForwardHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType.TransTypeForwardNavigation {
			public PowerListForwardHeaderToItemTransition() {
				super(true, false);
			}
		}

		public static final class PowerListBackHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType.TransTypeBackNavigation {
			public PowerListBackHeaderToItemTransition() {
				super(false, false);
			}
		}

		public static final class PowerListForwardSwipeHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType.TransTypeForwardNavigation {
			public PowerListForwardSwipeHeaderToItemTransition() {
				super(true, true);
			}
		}

		public static final class PowerListBackSwipeHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType.TransTypeBackNavigation {
			public PowerListBackSwipeHeaderToItemTransition() {
				super(false, true);
			}
		}
	}

	/**
	 * Only a finished transition with saved drag state returns the dragged view. The view is taken
	 * off the holder before the animation state is released. It is then restored into the pending
	 * state at the saved source and drop positions, and its scene item is disabled.
	 */
	@Override public final void onTransitionEnd(PowerList list, boolean finished) {
		PowerList pendingList = this.pendingList;
		ScrollableItemState fromLayout = this.fromLayout;
		DragInfo info = pendingInfo;
		if (pendingList != null && fromLayout != null && info != null && finished) {
			ListItemState pending = (ListItemState)pendingList.itemStore.pending.item;
			if (pending != null) {
				View dragView = null;
				ItemAnimState animState = fromLayout.animState;
				if (animState != null) {
					ItemHolder holder = animState.holder;
					dragView = holder.itemView;
					holder.itemView = null;
					animState.releaseTransition();
					animState.activeTransition = null;
				}
				if (dragView != null) {
					ActivityUtils.restoreDrag(pending, pendingList, info.sourceIndex, dragView, info.dropIndex, info.dropOffset, true);
					if (dragView instanceof SceneItemHandler) ((SceneItemHandler)dragView).setSceneItemEnabled(false);
				}
			}
		}
		// Drag state is cleared whether or not the restore ran, and super then forwards the end
		// event to delegate.
		this.pendingInfo = null;
		this.pendingList = null;
		this.fromLayout = null;

		super.onTransitionEnd(list, finished);
	}

	@Override public final void onTransitionCleanup(PowerList list, boolean finished) {
		// Restore fading item title visibility
		if (titleHidden) {
			View itemTitle = this.itemTitle;
			if (itemTitle != null) itemTitle.setVisibility(View.VISIBLE);
		}
		itemTitle = null;
		// Title and tag fields are reset on each cleanup, so a later start does not see stale
		// views.
		titleHidden = false;

		headerTitle = null;
		pendingTag = null;
	}

	@Override public final boolean isBackgroundAware() {
		// Set only in the drag path of startTransition, from AppState.isActiveAt.
		return transitionActive;
	}
}
