/*
 * Reorders a grid by dragging: run2 moves the pressed item's view into a ghost ListItem, records a
 * DragState and installs itself as the list's position mapper. Finger moves (onTouchPoint) and
 * auto-scroll steps (onProgress) both feed updateDrag, which in mode 1 looks for a visible item
 * under the ghost and swaps it with the dragged slot, and in mode 2 drives the swap's layout
 * transition by how far the ghost has moved, completing or reverting it. On release, onCancel
 * settles the ghost through the transition or a SettleAnimator; each path ends in reset, which
 * restores the view and notifies the finish listener. stop discards the drag state and can hand
 * the view back to the dragged item.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class VerticalGridEdgeEffect extends GridListLayout implements PowerList.PositionMapper, LayoutItem.Transition2,
		TransitionManager.TransitionListener, FlingController.Settler.ProgressListener, MotionCallback {

	// ------------------------------------------------------------------
	// State
	// ------------------------------------------------------------------

	@Nullable
	VerticalGridEdgeEffect.DragState state;

	/** The grid's layout (scene) id, as CarouselLayout keeps its style; the list pages set it. */
	int layoutId;

	public final void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	/**
	 * Places each item in its column at x = bounds.left + columnWidth * logicalIndex + offset;
	 * e.g. left 0, columnWidth 200, index 2, offset 0 gives 400..600. When the slot being laid out
	 * is the drag's dropIndex, its corner becomes startX/startY and the ghost's metrics for the
	 * current layout take the slot's rect, so the ghost knows where a release would land.
	 */
	@Override
	protected final void layoutItemView(@NonNull ListItem item, @NonNull LayoutResult layout, int adapterPos, int logicalIndex,
			int effectiveIndex, int top, int height, int offset) {
		final Rect b = bounds;
		final int x = b.left + columnWidth * logicalIndex + offset;
		layout.setRect(x, top, x + columnWidth, top + height);

		final DragState state = this.state;
		if (state != null && state.dropIndex == effectiveIndex) {
			state.startX = layout.left;
			state.startY = layout.top;

			final ListItem ghostItem = state.ghostItem;
			final LayoutResult ghostMetrics = ghostItem.getOrCreateMetrics(position);
			ghostMetrics.copyFrom(layout);

			// While settling, the ghost is moved to the finger position (targetX, offsetY) rather
			// than the slot, and the other layout slot gets the same location so a running
			// transition between the two layouts does not pull it back.
			if (state.settling) {
				ghostMetrics.setLocation(state.targetX, state.offsetY);

				final int otherIndex = position == 0 ? 1 : 0;
				final LayoutResult otherLayout = ghostItem.getMetrics(otherIndex);
				if (otherLayout != null) {
					otherLayout.copyFrom(layout);
					otherLayout.setLocation(state.targetX, state.offsetY);
				}
			}
		}
	}

	public VerticalGridEdgeEffect(int scrollMode, @Nullable PowerListCallback section, int vertSpacing,
			int horizSpacing, float columnMultiplier) {
		super(scrollMode, section, vertSpacing, horizSpacing, columnMultiplier);
	}

	// ---------------------------------------------------------------------
	// Drag lifecycle
	// ---------------------------------------------------------------------

	@Override
	public final boolean run2(@NonNull PowerList list, @NonNull ListItem item, @NonNull ScrollTargetListener startMotion,
			int level, @Nullable LayoutItem.FinishListener outFinishListener) {
		// Starts a drag and returns false without changing anything while a list transition is
		// active, or when the item has no provider, no valid metrics for the current layout, or no
		// view to detach.
		if (list.getTransitionManager().active) {
 			Log.e("VertGridLE", "already in transition", new Exception()); // NON-NLS
			return false;
		}
		final ItemProvider provider = item.getProvider();
		if (provider == null) {
			return false;
		}

		final LayoutResult draggedMetrics = item.getMetrics(position);
		if (draggedMetrics == null || draggedMetrics.isInvalid()) {
			return false;
		}

		final View itemView = item.detachView(true);
		if (itemView == null) {
			return false;
		}

		// Clears any leftover drag first; stop() returns at once when there is none.
		stop(); // in case we have still old state

		final ListItem ghostItem = new ListItem();
		ghostItem.position = -10000;
		// The ghost gets its own LayoutResult for both layout slots 0 and 1, built from the
		// item's, so it has geometry in whichever layout is current and during a transition
		// between them.
		ghostItem.setMetrics(0, new LayoutResult(item.getMetrics(0)));
		ghostItem.setMetrics(1, new LayoutResult(item.getMetrics(1)));
		ghostItem.attach(itemView, item.getType(), provider);

		final ViewGroup parent = ((ViewGroup) itemView.getParent());
		// The child index is taken before bringToFront reorders the children; reset() moves the
		// view back to it.
		final int itemIndex = parent.indexOfChild(itemView);

		final DragState state = this.state = new DragState(list, item, ghostItem, itemIndex, startMotion,
				outFinishListener);
		state.mode = 1; // drag
		state.dragging = true;

		itemView.bringToFront();

		// Initialize the full position data required by updateDrag().
		final int offsetY = draggedMetrics.top;
		// The finger position (targetX, offsetY) is moved by deltas in updateDrag, while the rest
		// position (baseX, targetY) is shifted by scrolling in onProgress and is where
		// SettleAnimator brings the ghost back to.
		state.baseX = draggedMetrics.left;
		state.targetY = offsetY;
		state.targetX = draggedMetrics.left;
		state.offsetY = offsetY;
		state.startX = draggedMetrics.left;
		state.startY = offsetY;
		state.dragIndex = item.position;
		// positions starts as the identity map, slot i showing adapter item i, e.g. count 4 gives
		// {0,1,2,3}; swaps in updateDrag permute it and mapToProvider reads it.
		final int count = provider.getCount();
		final int[] positions = state.positions = new int[count];
		for (int i = 0; i < count; i++) {
			positions[i] = i;
		}
		//noinspection ConstantConditions
		final DisplayMetrics metrics = state.list.getResources().getDisplayMetrics();
		state.density = metrics.density;
		// 0 with one column, else 4dp rounded, e.g. density 2.625 gives 11 px. The ghost center
		// must be this far inside a candidate to hover it.
		state.edgeMargin = (int) ((columns == 1 ? 0f : 4f) * metrics.density + 0.5f);
		state.dropPosition = item.position;
		// layoutItemView compares this relative position with each slot's effectiveIndex to find
		// the drop slot.
		state.dropIndex = list.getItemRelativePosition(item);
		children.add(ghostItem);
		state.settling = true;
		// The background level is saved so reset() can restore it after the drag showed `level`.
		state.savedBackgroundLevel = itemView.getBackground().getLevel();
		itemView.getBackground().setLevel(level);
		list.setPositionMapper(this, this);
		// Finger moves are no longer delivered to this object through startMotion; onBegin adds it
		// back when a transition is interrupted while the finger is still down.
		startMotion.removeListener(this);
		// A zero-delta update runs the first hit test and relayout with the ghost still at the
		// item's rect.
		updateDrag(state, list, 0f, 0f, false);
		return true;
	}

	// ---------------------------------------------------------------------
	// Position tracking
	// ---------------------------------------------------------------------

	@Override
	public final void onTouchPoint(TouchTarget target, float x, float y, @NonNull PointF outPoint) {
		// The delta is the new touch point minus outPoint; touches on anything but a PowerList are
		// ignored.
		final DragState state = this.state;
		if (state != null && target instanceof PowerList) {
			final float dx = x - outPoint.x;
			final float dy = y - outPoint.y;
			updateDrag(state, (PowerList) target, dx, dy, false);
		}
	}

	/**
	 * Incremental drag update driven by finger movement or scrolling.
	 */
	private void updateDrag(@NonNull DragState state, @NonNull PowerList list, float dx, float dy, boolean fromScroll) {
		// mode 1: dragging, mode 2: swap transition running
		if (state.mode != 1 && state.mode != 2) {
			// Mode 0, the value before run2 sets a mode, ignores updates.
			return;
		}
		final ListItem ghostItem = state.ghostItem;
		// With one column movement is kept to one axis: with the 0x1000 bit set only vertical,
		// otherwise only horizontal.
		if (columns == 1) {
			if ((orientation & 0x1000) != 0) {
				dx = 0f;
			} else {
				dy = 0f;
			}
		}

		final View ghostView = ghostItem.getView();
		if (ghostView == null) {
			return;
		}

		final ViewGroup ghostParent = (ViewGroup) ghostView.getParent();
		// The ghost is moved to the top only when it is not already the last child, so the parent
		// is not reordered on every move.
		if (ghostParent.getChildAt(ghostParent.getChildCount() - 1) != ghostView) {
			ghostParent.bringChildToFront(ghostView);
		}

		// Deltas accumulate, e.g. moves of +5 and +7 shift the finger x by 12; this happens before
		// the metrics check below, so no movement is lost even when that check returns early.
		state.targetX += dx;
		state.offsetY += dy;

		final TransitionManager transition = list.getTransitionManager();
		final int layoutIndex = this.position;
		final LayoutResult layout = ghostItem.getMetrics(layoutIndex);
		if (layout == null || layout.isInvalid()) {
			return;
		}

		// The visual center is the rest position plus half the ghost's size, while centerX/centerY
		// is the center of the ghost's laid-out rect, which follows the finger.
		final float visualCenterX = state.baseX + layout.getWidth() / 2;
		final float visualCenterY = state.targetY + layout.getHeight() / 2;
		final int centerX = (layout.left + layout.right) / 2;
		final int centerY = (layout.bottom + layout.top) / 2;

		if (state.mode == 1) {
			// ==========================================================
			// DRAG MODE — finger is moving, looking for swap targets
			// ==========================================================
			final int currentIndex = state.dragIndex;
			final int edgeMargin = state.edgeMargin;

			// ---- Find the item under the ghost's center ----
			final int[] indexHolder = singleIndex; // [0] output
			final int startIdx = this.startIndex;
			final int endIdx = this.endIndex;
			final int dragLayoutIdx = this.position;
			ListItem dragHover = null;
			// Scans the visible range startIndex..endIndex inclusive, skipping the slot holding
			// the dragged item and items from another provider, and stops at the first hit.
			for (int i = startIdx; i <= endIdx; i++) {
				if (i == currentIndex) {
					continue;
				}
				final ListItem candidate = list.findItem(this, i);
				if (candidate.getProvider() != state.provider) {
					continue;
				}
				final LayoutResult hoveredMetrics = candidate.getMetrics(dragLayoutIdx);
				if (hoveredMetrics == null || hoveredMetrics.isInvalid()) {
					continue;
				}
				final int leftCandidate = hoveredMetrics.left;
				final int topCandidate = hoveredMetrics.top;
				final int rightCandidate = hoveredMetrics.right;
				final int bottomCandidate = hoveredMetrics.bottom;
				final int widthCandidate = rightCandidate - leftCandidate;
				final int heightCandidate = bottomCandidate - topCandidate;
				if (widthCandidate <= 0 || heightCandidate <= 0) {
					continue;
				}
				// The ghost center must lie strictly inside the candidate shrunk by edgeMargin on
				// every side; e.g. a candidate spanning 100..300 with margin 11 is hovered only
				// for centers 112..288.
				if (centerX > leftCandidate + edgeMargin && centerY > topCandidate + edgeMargin
						&& centerX < rightCandidate - edgeMargin && centerY < bottomCandidate - edgeMargin) {
					indexHolder[0] = i;
					dragHover = candidate;
					break;
				}
			}

			state.hoveredItem = dragHover;

			// With nothing hovered, the ghost still follows the finger through relayout;
			// auto-scroll is checked only for finger moves, not when the call comes from
			// onProgress, which the settler itself drives.
			if (dragHover == null) {
				if (!fromScroll) {
					autoScroll();
				}
				list.commitLayout(true, true);
				return;
			}

			// Found a swap target — compute threshold, swap items, animate
			final int draggingPos = indexHolder[0];
			final LayoutResult hoveredLayout = dragHover.getMetrics(layoutIndex);
			if (hoveredLayout == null || hoveredLayout.isInvalid()) {
				return;
			}
			// The threshold is the distance from the ghost's rest center to the hovered item's
			// center; e.g. rest (100,100) and hovered (100,400) give 300, the distance mode 2
			// measures progress against.
			final float hoveredCx = (hoveredLayout.left + hoveredLayout.right) / 2;
			final float hoveredCy = (hoveredLayout.bottom + hoveredLayout.top) / 2;
			final float dist = distance(visualCenterX, visualCenterY, hoveredCx, hoveredCy);
			state.threshold = dist;

			// A swap is only started with no transition running; otherwise this throws.
			if (transition.active) {
				throw new RuntimeException();
			}

			// fromIndex and dropPosition keep the slot being left so a revert can swap back, while
			// dragIndex and dropIndex move to the hovered slot.
			final int fromIndex = state.dragIndex;
			state.fromIndex = fromIndex;
			state.dragIndex = draggingPos;
			state.dropIndex = draggingPos;
			state.settling = true;
			this.state.dropPosition = fromIndex;
			list.swapItems(fromIndex, draggingPos);

			// Map the swapped slots back to adapter positions.
			state.positions[draggingPos] = state.originalIndex;
			// E.g. dragging adapter item 2 from slot 2 onto slot 5 holding item 5 gives
			// positions[5] = 2 and positions[2] = 5.
			state.positions[fromIndex] = dragHover.position;
			list.setPositionMapper(this, this);
			state.residual = 0;
			// Mode 2 is entered only if the transition could be prepared; otherwise the swap stays
			// applied and dragging continues in mode 1.
			if (transition.prepareTransition(true, this, false)) {
				state.mode = 2; // animating
			}

		} else {
			// ==========================================================
			// ANIMATING MODE — swap transition follows the ghost
			// ==========================================================
			final float dist = distance(visualCenterX, visualCenterY, centerX, centerY);
			final float threshold = state.threshold;
			// frac maps dist/threshold so that half the threshold gives 0 and the full threshold
			// gives 1; e.g. threshold 300, dist 225 gives 0.5 and the transition is set there,
			// while dist 140 gives about -0.07 and reverts the swap.
			final float frac = (dist / threshold - 0.5f) * 2f;

			if (dist >= threshold || frac >= 1.01f) {
				// Leave ANIMATING mode and let the transition run to its end.
				state.mode = 1;
				transition.animateTo(true, false, true, 0.25f);
			} else if (frac <= -0.01f) {
				// Swap is reverted — back to DRAG mode
				state.mode = 1;
				final int icon = state.dragIndex;
				final int oldIcon = state.fromIndex;
				// Undoes the swap in positions; continuing the example, positions[5] gets back 5
				// and positions[2] gets back 2.
				state.positions[icon] = state.positions[oldIcon];
				state.positions[oldIcon] = state.originalIndex;
				list.swapItems(state.dropPosition, state.dragIndex);
				transition.animateTo(false, false, true, list.getManualCancelAnimTimeS());
				state.dragIndex = state.fromIndex;
			} else if (!list.setTransitionPosition(frac)) {
				list.commitLayout(true, true);
				if (!fromScroll) {
					autoScroll();
				}
			}
		}
	}

	// ---------------------------------------------------------------------
	// Transition listener
	// ---------------------------------------------------------------------

	@Override
	public final void onBegin(@NonNull PowerList list, boolean interrupted) {
		// On an interrupted transition the rest position falls back to the drop slot's corner
		// recorded by layoutItemView and dropPosition to the original position; if the finger is
		// still down, moves are delivered to this object again.
		if (interrupted) {
			final DragState state = this.state;
			if (state != null) {
				state.baseX = state.startX;
				state.targetY = state.startY;
				state.dropPosition = state.originalIndex;
				if (state.dragging) {
					state.callback.addListener(this);
				}
			}
		}
	}

	@Override
	public final void onEnd(@NonNull PowerList list, boolean complete) {
		// Once a transition ends after release (dragging is cleared in onCancel), reset() restores
		// the view.
		final DragState state = this.state;
		if (state != null && !state.dragging) {
			reset();
		}
	}

	// ---------------------------------------------------------------------
	// Utility methods
	// ---------------------------------------------------------------------

	private static float distance(float dx, float dy, float dx2, float dy2) {
		// Euclidean distance between (dx, dy) and (dx2, dy2); e.g. (0,0) and (3,4) give 5.
		dx = dx - dx2;
		dy = dy - dy2;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public final void onCancel() {
		DragState state = this.state;
		if (state == null) {
			return;
		}
		final PowerList list = state.list;
		final TransitionManager transition = list.getTransitionManager();
		final int layoutIndex = this.position;
		// Clearing dragging makes onProgress ignore further scroll steps and lets onEnd run
		// reset().
		state.dragging = false;

		final FlingController.Settler settler = state.settler;
		if (settler != null) {
			settler.stop();
		}

		// With a transition running, the ghost's current-layout rect becomes the hovered item's
		// rect in the other layout, the place it animates to.
		if (transition.active) {
			final ListItem currentItem = state.hoveredItem;
			if (currentItem != null) {
				final int otherIndex = layoutIndex == 0 ? 1 : 0;
				final LayoutResult mappedMetrics = currentItem.getMetrics(otherIndex);
				final ListItem animationItem = state.ghostItem;
				final LayoutResult ghostMetrics = animationItem.getMetrics(layoutIndex);

				if (ghostMetrics != null && mappedMetrics != null && !mappedMetrics.isInvalid()) {
					ghostMetrics.copyFrom(mappedMetrics);
					final float ratio = list.getLayoutTransitionRatio();
					if (ratio < 0.9f) {
						final float origX = mappedMetrics.left;
						final float origY = mappedMetrics.top;
						// Solves for the other-layout location that, blended with the hovered rect
						// at ratio, equals the finger position: base = (target - orig * ratio) /
						// (1 - ratio); e.g. targetX 250, origX 400, ratio 0.5 give 100, and 100 *
						// 0.5 + 400 * 0.5 = 250. Limiting ratio to below 0.9 keeps the divisor
						// above 0.1.
						final int baseX = Math.round((state.targetX - origX * ratio) / (1f - ratio));
						final int baseY = Math.round((state.offsetY - origY * ratio) / (1f - ratio));
						final LayoutResult otherMetrics = animationItem.getMetrics(otherIndex);
						if (otherMetrics != null) {
							otherMetrics.setLocation(baseX, baseY);
						}
					}
				}
			}
			// Clearing settling stops layoutItemView from pinning the ghost to the finger, and
			// MIN_VALUE matches no effectiveIndex, so layoutItemView no longer overwrites the
			// ghost's metrics.
			state.settling = false;
			state.dropIndex = Integer.MIN_VALUE;
			// Animate layout transition: snap back
			transition.animateTo(true, true, true, 0.25f);

		} else {
			// No active transition — use plain interpolator settle
			SettleAnimator anim = UiUtils.assertNonNull(this.state).animator;
			if (anim == null) {
				anim = this.state.animator = new SettleAnimator();
				anim.interpolator = new android.view.animation.DecelerateInterpolator();
			}
			anim.targetX = this.state.targetX;
			anim.targetY = this.state.offsetY;
			anim.startWithDirection(250L, true);
		}
	}

	@Override
	public final void reset() {
		// Does nothing if there is no drag or the ghost has no view; otherwise restores the
		// background level and child order, stops auto-scroll and notifies the finish listener.
		// The drag state itself stays until stop().
		final DragState state = this.state;
		if (state == null) {
			return;
		}
		final ListItem animationItem = state.ghostItem;
		final View ghostView = animationItem.getView();
		if (ghostView == null) {
			return;
		}
		this.state.settling = false;
		if (state.settler != null) {
			state.settler.stop();
		}
		ghostView.getBackground().setLevel(state.savedBackgroundLevel);
		state.list.moveChildView(ghostView, state.itemIndex);
		state.list.commitLayout(false, true);
		final FlingController.Settler settler = state.settler;
		if (settler instanceof FlingController) {
			((FlingController) settler).cancel();
		}
		final LayoutItem.FinishListener finishListener = state.listener;
		if (finishListener != null) {
			finishListener.onFinished(this);
		}
	}

	@Override
	public final void stop() {
		final DragState state = this.state;
		if (state == null) {
			return;
		}

		final ListItem draggedItem = state.draggedItem;
		// The ghost's view goes back to the dragged item only if it is still at its original
		// position and has no view of its own; otherwise the ghost is recycled.
		if (draggedItem.position == state.originalIndex && draggedItem.getView() == null) {
			final View ghostView = state.ghostItem.detachView(false);
			final ItemProvider provider = draggedItem.provider;
			if (ghostView != null && provider != null) {
				draggedItem.attach(ghostView, state.ghostItem.getType(), provider);
			}
		} else {
			state.ghostItem.recycle();
		}
		children.removeValue(state.ghostItem);
		this.state = null;
		this.state = null;
		// The local copy of the state is still used after the field is cleared to drop the mapper
		// and relayout.
		state.list.clearPositionMapper(this);
		state.list.commitLayout(true, true);
	}

	private void autoScroll() {
		// Scrolls only when the drag has a settler. The zone is 5% of the bounds height, rounded;
		// e.g. height 1000 gives 50 px, so scrolling starts when the ghost's top is above
		// bounds.top + 50 or its bottom is below bounds.bottom - 50 - contentRect.bottom.
		final DragState state = this.state;
		if (state == null) {
			return;
		}
		final FlingController.Settler settler = state.settler;
		if (settler == null) {
			return;
		}

		final float zone = 0.05f;
		final int centerW = bounds.height();
		final int scrollZone = (int) (centerW * zone + 0.5f);
		final int left = bounds.top + scrollZone;
		final int right = bounds.bottom - scrollZone - contentRect.bottom;

		final LayoutResult ghostMetrics = state.ghostItem.getMetrics(position);
		if (ghostMetrics == null || ghostMetrics.isInvalid()) {
			return;
		}

		final int ghostLeft = ghostMetrics.top;
		final int ghostRight = ghostMetrics.bottom;

		final int scrollRight;
		if (ghostLeft < left) {
			// Each direction is also gated by a bit of lastLayoutStatus; when it is not set, or
			// the ghost is inside both edges, the settler is stopped.
			if ((lastLayoutStatus & 4) != 0) {
				// Speed grows with how deep the ghost is in the zone; e.g. 25 px into a 50 px zone
				// gives 0.5 and a velocity of density * (0.5 * 1493.3334 + 30.47619), about 777 *
				// density.
				final float speed = (left - ghostLeft) / (float) scrollZone;
				settler.settle(true, state.density * (speed * 1493.3334f + 30.47619f), this);
				return;
			}
		} else if (ghostRight > right) {
			scrollRight = ghostRight - right;
			if ((lastLayoutStatus & 0x40) != 0) {
				final float speed = scrollRight / (float) scrollZone;
				settler.settle(false, state.density * (speed * 1493.3334f + 30.47619f), this);
				return;
			}
		}

		settler.stop();
	}

	@Override
	public final void onProgress(final float delta) {
		// Applies one scroll step from the settler; ignored after release. The rest Y moves with
		// the content so the distance measures in updateDrag stay relative to the scrolled grid.
		DragState state = this.state;
		if (state == null) {
			return;
		}
		if (!state.dragging) {
			return;
		}
		state.baseX += 0f;
		state.targetY += delta;

		final int layoutIndex = this.position;

		final TransitionManager transition = state.list.getTransitionManager();

		// During a layout transition, shift the other layout's metrics by the scrolled amount.
		if (transition.active) {
			final int otherIndex = layoutIndex == 0 ? 1 : 0;
			// Fractions are carried in residual so only whole pixels are applied; e.g. steps of
			// 0.4 each give 0, then 1 leaving -0.2, then 0 again.
			state.residual += delta;
			final int pixelDy = Math.round(state.residual);
			if (pixelDy != 0) {
				if (section != null) {
					for (var currentItem : section.getItems()) {
						if (currentItem != null) {
							final LayoutResult m = currentItem.getMetrics(otherIndex);
							if (m != null && !m.isInvalid()) {
								m.offset(0, pixelDy);
							}
						}
					}
				}
				final int startIdx = this.startIndex;
				final int endIdx = this.endIndex;
				// Visible items that lack valid metrics for the other layout get a copy of their
				// current-layout rect first, so each one can be shifted.
				for (int i = startIdx; i <= endIdx; i++) {
					final ListItem item = state.list.findItem(this, i);
					LayoutResult m = item.getMetrics(otherIndex);
					if (m == null || m.isInvalid()) {
						final LayoutResult orig = item.getMetrics(layoutIndex);
						m = item.getOrCreateMetrics(otherIndex);
						m.copyFrom(orig);
					}
					m.offset(0, pixelDy);
				}
				state.residual -= pixelDy;
			}
		}

		// fromScroll true keeps updateDrag from calling autoScroll from within a scroll step.
		updateDrag(state, state.list, 0f, 0f, true);
	}

	static final class DragState {

		/**
		 * 0 before a drag starts, 1 while dragging, 2 while a swap transition follows the ghost.
		 */
		public int mode = 0;
		public boolean dragging;

		@NonNull
		public final PowerList list;
		@NonNull
		public final ScrollTargetListener callback;
		@NonNull
		public final ListItem draggedItem;
		@NonNull
		public final ListItem ghostItem;
		@NonNull
		public final ItemProvider provider;

		/**
		 * Adapter position of the dragged item at drag start; stop() compares it with the item's
		 * current position.
		 */
		public final int originalIndex;

		public final int itemIndex;

		public int edgeMargin;

		public int baseX;
		public int startX;
		public int targetX;

		public int targetY;
		public int offsetY;
		public int startY;
		@Nullable
		public final FlingController.Settler settler;
		@Nullable
		public final LayoutItem.FinishListener listener;
		/**
		 * Slot currently holding the dragged item; the hit test skips it.
		 */
		public int dragIndex;
		public float threshold;
		public int fromIndex;
		public int dropIndex;
		public int[] positions;
		@Nullable
		public SettleAnimator animator;
		public int dropPosition;
		/**
		 * While true, layoutItemView pins the ghost to the finger position.
		 */
		public boolean settling;
		public float density;

		public int savedBackgroundLevel;
		@Nullable
		public ListItem hoveredItem;
		/**
		 * Sub-pixel scroll left over between onProgress steps.
		 */
		public float residual;

		public DragState(@NonNull PowerList list, @NonNull ListItem draggedItem, @NonNull ListItem ghostItem,
				int itemIndex, @NonNull ScrollTargetListener callback, @Nullable LayoutItem.FinishListener listener) {
			this.list = list;
			this.draggedItem = draggedItem;
			this.ghostItem = ghostItem;
			this.originalIndex = draggedItem.position;
			this.itemIndex = itemIndex;
			this.callback = callback;
			// The settler is set only when the callback provides a FlingController that is also a
			// Settler; with null, auto-scroll is off and the settler stops are skipped.
			final FlingController flingController = callback instanceof TouchEventHandler.FlingControllerProvider
					? ((TouchEventHandler.FlingControllerProvider) callback).getFlingController() : null;
			this.settler = flingController instanceof FlingController.Settler
					? (FlingController.Settler) flingController : null;
			this.listener = listener;
			this.provider = list.getProvider();
		}
	}

	public final class SettleAnimator extends FrameAnimator {

		protected float targetY;
		protected float targetX;

		@Override
		protected final void onUpdate(double où) {
			// Each frame places the ghost between the release point and the rest position (baseX,
			// targetY) by the frame fraction, truncated to int, and relays out.
			final DragState state = VerticalGridEdgeEffect.this.state;
			if (state != null) {
				final float startX = state.baseX;
				final float startY = state.targetY;
				state.targetX = (int) PowerList.lerpFloat((float) où, this.targetX, startX);
				state.offsetY = (int) PowerList.lerpFloat((float) où, this.targetY, startY);
				state.list.commitLayout(true, true);
			}
		}

		@Override
		protected final void onEnd(boolean canceled) {
			// On finish or cancel alike, both layout slots of the ghost get the current rect
			// before reset(), so no transition pulls it elsewhere.
			final DragState state = VerticalGridEdgeEffect.this.state;
			if (state != null) {
				final ListItem item = state.ghostItem;
				final LayoutResult layout = item.getMetrics(position);
				final LayoutResult layout2 = item.getMetrics(PowerList.otherLayoutIndex(position));
				if (layout2 != null && layout != null) {
					layout2.copyFrom(layout);
				}
				VerticalGridEdgeEffect.this.reset();
			}
		}

		protected SettleAnimator() {
		}
	}

	@Override
	@Nullable
	public final int[] getValues() {
		// Returns the slot-to-adapter map only while a drag exists.
		final DragState state = this.state;
		return state != null ? state.positions : null;
	}

	@Override
	public final int mapToProvider(int pos) {
		// Identity mapping when no drag is active.
		final DragState state = this.state;
		return state != null ? state.positions[pos] : pos;
	}

	@Override
	public final int mapCount(int pos) {
		return pos;
	}
}
