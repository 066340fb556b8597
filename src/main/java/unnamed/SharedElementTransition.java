/*
 * Starts a transition from a clicked item to a target layout through the transition manager, then
 * maps the clicked position to a position in the next layout. With the same provider the position
 * is reused; otherwise the item is matched by stable id. When exactly one side is Dismissable and
 * the other is a Measurer, one item's metrics are scaled and moved onto the other's. In transition
 * state 2, the next item's view is hidden until onEnd, which shows it again if its holder still
 * has the recorded type. The listener is kept as the delegate and cleared on failure or by the
 * base onEnd.
 */
package unnamed;

import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** A transition that transforms an item from itemView into the item in the next layout scene, into position and scale.
 * @see TransitionManager
 */
public class SharedElementTransition extends BaseTransition implements ListClickHandler.TransitionStarter {
	/** type of the next item's viewholder */
	private int committedId;
	/**
	 * Holder of the hidden view; it is set together with transitionView and cleared only in onEnd.
	 */
	private ListItem viewHolder;
	/** view owned by viewHolder */
	private View transitionView;

	@Override
	public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionManager.TransitionTarget target, int clicked, int id,
			boolean interrupt, boolean animate, @Nullable TransitionManager.TransitionListener listener) {
		if(target == null) return false;
		delegate = listener;

		final LayoutItem layoutEngine = list.layoutState.engine;
		final LayoutItem nextEngine = target.layout;
		if(layoutEngine == null) return false;

		// A clicked value of -1 is replaced by the tracked position, or by the first visible index
		// of the current layout.
		if(clicked == -1) {
			if(layoutEngine instanceof LayoutItem.PositionTracker) clicked = ((LayoutItem.PositionTracker) layoutEngine).getPos();
			else clicked = layoutEngine.startIndex;
		}

		if(list.getProvider() == target.provider) {
			// Lays out the next engine around the clicked position using the current item count,
			// so both layouts address the same positions.
			nextEngine.layoutChildren(clicked, clicked, PowerList.countItems(list.layoutState), 0, 0, list);
			id = clicked; // clear potentially negative id
		} else if(id == -1) {
			// find the clicked item in the next provider by its stable id
			final ItemProvider previous = list.layoutState.provider, next = target.provider;
			if(previous instanceof ItemProvider.StableIdProvider) {
				long stableId = ((ItemProvider.StableIdProvider) previous).getStableId(clicked);
				// A stable id of 0 is treated as no id; the match is searched within the next
				// engine's visible range, and id stays -1 when nothing is found.
				if(stableId != 0 && (next instanceof ItemProvider.SearchMatcher)) {
					id = ((ItemProvider.SearchMatcher) next).match(stableId, clicked, nextEngine.startIndex, nextEngine.endIndex, true);
				}
			}
		}

		// Returns false when another transition is active and cannot be interrupted, which drops
		// the delegate below.
		if(list.getTransitionManager().prepare(target, true, interrupt, animate, this)) {
			final LayoutItem le = list.layoutState.engine, ne = list.nextLayoutState.engine;
			boolean started = false;
			// Work only continues in transition states 1 or 2 with both engines present; otherwise
			// the method ends with false.
			if(le != null && ne != null && (list.transitionState == 2 || list.transitionState == 1)) {

				if(le instanceof LayoutItem.Animator2) ((LayoutItem.Animator2) le).onSettle(true, interrupt);
				if(ne instanceof LayoutItem.Animator2) ((LayoutItem.Animator2) ne).onSettle(false, interrupt);

				// The target position is clamped to the item count, and an id of -1 skips the
				// scroll.
				scrollLayoutTo(list, ne, id);
				list.commitLayout(true, false);
				final PowerList.LayoutState nextState = list.nextLayoutState;
				final int state = list.getTransitionState();
				if (state == 1 || state == 2) {
					final LayoutItem
					fromEngine = list.getLayoutEngine(),
					toEngine = list.getNextLayoutEngine();
					if (toEngine != null) {
						final boolean aDismissable = nextState.engine instanceof LayoutItem.Dismissable,
						bDismissable = fromEngine instanceof LayoutItem.Dismissable;
						boolean beginAnimation = false;
						// animate only if exactly one side has a dismissable state
						if((aDismissable || bDismissable)
								&& !(aDismissable && bDismissable)) {
							if(aDismissable) {
								if(fromEngine instanceof LayoutItem.Measurer) {
									beginAnimation = animateSharedElement(toEngine, (LayoutItem.Measurer) fromEngine, list, id, clicked);
								}
							} else if(toEngine instanceof LayoutItem.Measurer) {
								beginAnimation = animateSharedElement(fromEngine, (LayoutItem.Measurer) toEngine, list, clicked, id);
							}
						}

						if(!beginAnimation) {
							// Without an animation, a Marker target recycles both layouts;
							// otherwise both settle with zero positions, the current layout
							// forwards and the next one backwards.
							if(toEngine instanceof BaseTransition.Marker) {
								finishLayouts(fromEngine, toEngine);
							} else applyOffsets(fromEngine, toEngine, 0, 0, 0, 0, true, false);
						} else if(state == 2) {
							boolean hideCurrentLayoutItem = bDismissable && !aDismissable;
							// Only one view is hidden at a time, and transitionView is not reset
							// until onEnd.
							if(transitionView == null) {
								final ListItem holder = list.findItem(fromEngine, clicked);
								final ListItem nextHolder = list.findItem(toEngine, id);
								ItemProvider nextProvider = list.getNextProvider();

								if(hideCurrentLayoutItem && (id >= 0) && (nextProvider instanceof ItemProvider.ViewCreatedListener)) {// notify the provider of a "recycled" view
									View coreView = holder.getView();
									if(coreView != null) {
										((ItemProvider.ViewCreatedListener) nextProvider).onViewCreated(nextHolder, coreView);
									}
								}
								LayoutResult nextMetrics = nextHolder.getMetrics(toEngine.position);
								// Writes the next item's metrics into slot 1 when the current
								// engine's position is 0, and into slot 0 for any other position.
								holder.getOrCreateMetrics(fromEngine.position == 0 ? 1 : 0).copyFrom(nextMetrics);

								// The type is recorded so that onEnd can detect a holder that has
								// been rebound to another type.
								committedId = nextHolder.getType();
								transitionView = nextHolder.getView();
								list.beginLayoutLock();
								// hidden until the transition ends
								transitionView.setVisibility(View.GONE);
								viewHolder = nextHolder;
								list.endLayoutLock();
							}
						}
					}
				}
				list.commitLayout(false, true);
				started = true;
			}
			if(started) return true;
		}
		delegate = null;
		return false;
	}

	@Override
	public final void onEnd(@NonNull PowerList list, boolean committed) {
		if(transitionView != null) {
			// The view is shown again only if its holder is not cached and still has the recorded
			// type; otherwise the references are dropped without touching its visibility.
			if(transitionView != null && !viewHolder.cached && (viewHolder.getType() == committedId)) {
				list.beginLayoutLock();
				transitionView.setVisibility(View.VISIBLE);
				list.endLayoutLock();
				transitionView = null;
				viewHolder = null; committedId = -1;
			} else if(transitionView != null) {
				transitionView = null;
				committedId = -1; viewHolder = null;
			}
		}
		// Forwards onEnd to the delegate and clears it.
		super.onEnd(list, committed);
	}

	private static boolean animateSharedElement(final LayoutItem layoutEngine, final LayoutItem.Measurer measurer, PowerList list, int clicked, int id) {
		final LayoutItem nextEngine = (LayoutItem) measurer;
		boolean beginAnimation = false;
		// Both positions must lie inside their engine's inclusive visible range, or no animation
		// is set up.
		if((clicked >= layoutEngine.startIndex) && (clicked <= layoutEngine.endIndex)) {
			if((id >= nextEngine.startIndex) && (id <= nextEngine.endIndex)) {
				final ListItem holder = list.findItem(layoutEngine, clicked);

				LayoutResult transitionRect = (LayoutResult) UiUtils.assertNonNull(list.findItem(nextEngine, id).getMetrics(nextEngine.position));
				LayoutResult fromMetrics = (LayoutResult) UiUtils.assertNonNull(holder.getMetrics(layoutEngine.position));

				// Worked example: a source item with top 0 and bottom 100 has center 50, and a
				// target with top 200 and bottom 400 has center 300. Then matchH is 0.5 and p is
				// 250, so the transition gets center 300 + 250 / 0.5 = 800 and scale 0.5.
				final float matchH = (float) fromMetrics.getHeight() / transitionRect.getHeight();
				final float
				clickedCenterY = (fromMetrics.bottom + fromMetrics.top) / 2f,
				p = (transitionRect.top + transitionRect.bottom) / 2f - clickedCenterY;
				float offset = measurer.measureItem(transitionRect, id);

				final float nextCenter = (transitionRect.bottom + transitionRect.top) / 2f;
				measurer.setTransition(
						offset,
						nextCenter + p / matchH,
						matchH
						);
				beginAnimation = true;
			}
		}
		return beginAnimation;
	}
}
