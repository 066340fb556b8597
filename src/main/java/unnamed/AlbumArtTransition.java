/*
 * Keeps an art view showing the album art of the list's current layout, and fades it between two
 * slots, primary (A) and secondary (B), while the list moves from one layout to another.
 * updateTransition is the single entry point, called from the scroll callbacks and the setters. It
 * reads the list's transition state, fills the two ItemInfo slots from the current engine and,
 * mid-transition, from the next engine. applySlots then matches the slots against the stored keys
 * and keeps, swaps or reloads each one. Loads go through the Arena and come back in onResult,
 * which shows a bitmap only if its key and kind still match a slot.
 */
package unnamed;

import android.os.SystemClock;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LayoutItem.ChildInfoReceiver;
import unnamed.LayoutItem.ItemInfoReceiver;
import unnamed.LayoutItem.ItemInfoReceiver.ItemInfo;

/**
 * Shows the album art for the list's current layout and animates between the art of two layout items.
 */
public final class AlbumArtTransition implements ResultCallback {
	private static final int STATE_NONE = 0;
	/**
	 * STATE_NON_ANIMATED marks art hidden by the transition phase, and onResult refuses every
	 * result while in it. STATE_ANIMATING and STATE_ANIMATED mean both slots are in use: the first
	 * comes from a layout transition, the second from child info.
	 */
	private static final int STATE_ANIMATING = 1, STATE_ANIMATION_CANCELED = 2, STATE_ANIMATED = 3, STATE_NON_ANIMATED = 4;
	/**
	 * A slot with this kind hides the art, while kind 0 with key 0 shows empty art.
	 */
	private static final int ITEM_NONE = Integer.MIN_VALUE;
	/**
	 * Any phase other than ANY hides the art. ONE_TIME instead lets the next update through and
	 * resets itself to ANY, unless the art is already hidden and the layout is a
	 * ChildInfoReceiver.
	 */
	private static final int TRANSITION_PHASE_ANY = 0, TRANSITION_PHASE_ONE_TIME = 2;
	/**
	 * Bits of layoutFlags that enable each receiver kind. An engine whose kind is not enabled
	 * contributes empty art (kind 0).
	 */
	private static final int LAYOUT_USES_CHILD_INFO = 1, LAYOUT_USES_ITEM_INFO = 2;

	private int transitionDuration, transitionPhase;
	/**
	 * A loaded flag is set only when its slot got key 0 and its empty bitmap was set at once;
	 * onResult then ignores a no-ref bitmap for that slot.
	 */
	private boolean artLoadedA, artLoadedB;
	/** Sources of the art last set */
	@Nullable private String artIdA, artIdB;

	protected RendererControl artView;

	@NonNull private final Arena artLoader;
	@NonNull private final DurationBounds durationBounds;
	private PowerList list;
	private int state = STATE_NONE, layoutFlags;

	/** primaryArtKey/Type and secondaryArtKey/Type contain currently displayed images or target images (state animating). */
	private long primaryArtKey = 0, secondaryArtKey = 0;
	/**
	 * styleA and styleB hold the fade duration each slot was requested with. onResult uses that
	 * value, or maxDuration when the load was slow.
	 */
	private int primaryArtKind = ITEM_NONE, styleA, secondaryArtKind = ITEM_NONE, styleB;

	/**
	 * Reused on every update. Slot 0 holds the current or from item and slot 1 the to item; both
	 * are reset to ITEM_NONE and id 0 before each fill.
	 */
	@NonNull private final ItemInfo[] slots = {new ItemInfo(), new ItemInfo()};
	/**
	 * The engine this object is subscribed to through onChildAttrs. Every other path unsubscribes
	 * it first, so at most one engine calls back.
	 */
	private ChildInfoReceiver activeEngine;

	/**
	 * @param layoutFlags {@link #LAYOUT_USES_CHILD_INFO} and/or {@link #LAYOUT_USES_ITEM_INFO}
	 */
	public AlbumArtTransition(final PowerList list, final RendererControl artView, final int layoutFlags, @NonNull final DurationBounds durationBounds, @NonNull final BitmapLoader artLoader) {
		super();
		this.artView = artView;
		this.list = list;
		this.layoutFlags = layoutFlags;
		this.durationBounds = durationBounds;
		this.artLoader = new Arena(artLoader);
	}

	public final void updateTransition(final boolean animate) {
		// Only ONE_TIME can fall through here, after being reset to ANY; every other phase keeps
		// the art hidden or hides it now.
		if (transitionPhase != TRANSITION_PHASE_ANY) {
			if (state == STATE_NON_ANIMATED) {
				if (transitionPhase != TRANSITION_PHASE_ONE_TIME || (list.getLayoutEngine() instanceof ChildInfoReceiver)) {
					return; // stays hidden
				} else {
					transitionPhase = TRANSITION_PHASE_ANY;
				}
			} else if (state != STATE_NON_ANIMATED) { // set invisible and non-animated
				if (transitionPhase != TRANSITION_PHASE_ONE_TIME) {
					artView.setFlags(false, false, true);
					// Key 0 sets a null bitmap synchronously, faded over transitionDuration when
					// animating. clearPrimary then sets the kind to ITEM_NONE, so the next visible
					// update requests the primary again.
					setPrimary(0, 0, animate ? transitionDuration : 0);
					clearPrimary();
					resetSecondary();
					state = STATE_NON_ANIMATED;
					return;
				} else {
					transitionPhase = TRANSITION_PHASE_ANY;
				}
			}
		}
		final LayoutItem layoutEngine = list.getLayoutEngine();
		final int transitionState = list.transitionState;
		// States 0 and 3 use only the current engine. States 1 and 2 also use
		// list.nextLayoutState.engine, and change nothing while it is null.
		switch (transitionState) {
			case 0:
			case 3:
				if (layoutEngine instanceof ChildInfoReceiver) { // layouts that support ChildInfo receivers
					final ChildInfoReceiver childInfoReceiver = (ChildInfoReceiver) layoutEngine;
					if (childInfoReceiver != activeEngine) { // layout has changed
						if (activeEngine != null) { // unsubscribe old engine
							activeEngine.onChildAttrs(null);
						}
						childInfoReceiver.onChildAttrs(this); // subscribe new engine
						activeEngine = childInfoReceiver;
					}
					final ItemInfo[] slots = this.slots;
					final ItemInfo itemInfoA = slots[0];
					final ItemInfo itemInfoB = slots[1];
					itemInfoA.aaType = itemInfoB.aaType = ITEM_NONE;
					itemInfoA.id = itemInfoB.id = 0;
					// Without LAYOUT_USES_CHILD_INFO, applyItemInfos is not called, so slot A
					// keeps its ITEM_NONE and the art is hidden. With the flag, its result decides
					// whether slot B is used.
					applySlots(itemInfoA, itemInfoB, (layoutFlags & LAYOUT_USES_CHILD_INFO) != 0 ? childInfoReceiver.applyItemInfos(slots) : false, STATE_ANIMATION_CANCELED, STATE_ANIMATED, animate);
				} else {
					// An engine that is not a ChildInfoReceiver goes through startTransition with
					// no target, so slot B stays unused.
					startTransition(layoutEngine, null, list.getLayoutTransitionRatio(), animate);
				}
				break;
			case 1:
				final LayoutItem nextLayoutEngine = list.nextLayoutState.engine;
				if (nextLayoutEngine != null) {
					startTransition(layoutEngine, nextLayoutEngine, list.getLayoutTransitionRatio(), animate);
				}
				break;
			case 2:
				final LayoutItem nextLayoutEngine2 = list.nextLayoutState.engine;
				if (nextLayoutEngine2 != null) {
					startTransition(layoutEngine, nextLayoutEngine2, list.getLayoutTransitionRatio(), animate);
				}
				break;
		}
	}

	/**
	 * Fills slot A from the from-engine and slot B from the to-engine, each only if its receiver
	 * kind is enabled in layoutFlags, and otherwise gives that slot empty art (kind 0). Both slots
	 * are used only when a target engine exists.
	 */
	private void startTransition(@NonNull final LayoutItem layoutEngineFrom, @Nullable final LayoutItem layoutEngineTo, final float ratio, final boolean animate) {
		if (activeEngine != null) { // unsubscribe old engine
			activeEngine.onChildAttrs(null);
			activeEngine = null;
		}
		final ItemInfo[] slots = this.slots;
		final ItemInfo itemInfoA = slots[0];
		final ItemInfo itemInfoB = slots[1];
		itemInfoA.aaType = itemInfoB.aaType = ITEM_NONE;
		itemInfoA.id = itemInfoB.id = 0;
		if (layoutEngineTo != null) {
			// Only a real transition passes its ratio; applySlots hands it to setAARatio.
			itemInfoA.ratio = ratio;
		}

		if ((((layoutEngineFrom instanceof ChildInfoReceiver) && (layoutFlags & LAYOUT_USES_CHILD_INFO) != 0) ||
				((layoutEngineFrom instanceof ItemInfoReceiver) && (layoutFlags & LAYOUT_USES_ITEM_INFO) != 0))) {
			((ItemInfoReceiver) layoutEngineFrom).onItemInfo(itemInfoA);
		} else {
			itemInfoA.aaType = 0;
		}
		if (layoutEngineTo != null && (((layoutEngineTo instanceof ChildInfoReceiver) && (layoutFlags & LAYOUT_USES_CHILD_INFO) != 0) ||
				((layoutEngineTo instanceof ItemInfoReceiver) && (layoutFlags & LAYOUT_USES_ITEM_INFO) != 0))) {
			((ItemInfoReceiver) layoutEngineTo).onItemInfo(itemInfoB);
		} else {
			itemInfoB.aaType = 0;
		}

		applySlots(itemInfoA, itemInfoB, layoutEngineTo != null, STATE_NONE, STATE_ANIMATING, animate);
	}

	/* Sets next-to-be-displayed values in the primary/secondary fields and requests their art */
	private void applySlots(@NonNull final ItemInfo itemInfoA, @NonNull final ItemInfo itemInfoB, final boolean animate, final int stateA, final int stateB, final boolean condition) {
		if (itemInfoA.aaType == ITEM_NONE) // no art should be shown
		{
			if (state == STATE_ANIMATED || state == STATE_ANIMATING) {
				artView.setFlags(false, false, true); // hide art
				resetSecondary();
			}
			if (state != stateA) {
				state = stateA;
			}
			// The test is also true for ITEM_NONE, so a forgotten primary gets empty art (kind 0)
			// here.
			if (primaryArtKind != 0) {
				setPrimary(0, 0, condition ? durationBounds.minDuration : 0);
			}
			return;
		}

		// A forgotten primary, after reset or clearAndRefresh, is requested at once, and the
		// matching below then finds slot A equal to the primary.
		if (primaryArtKind == ITEM_NONE) {
			if (state != stateA) {
				state = stateA;
			}
			setPrimary(itemInfoA.id, itemInfoA.aaType, condition ? durationBounds.minDuration : 0);
		}

		if (animate) {
			// Each match case keeps art already loaded in a slot and requests only what differs;
			// the final else requests both slots where they changed.
			if (itemInfoA.id == primaryArtKey && itemInfoA.aaType == primaryArtKind) {
				state = stateB;
				if (itemInfoB.id != secondaryArtKey || itemInfoB.aaType != secondaryArtKind) { // don't set the same art again
					artView.setFlags(false, true, true);
					// Forgetting the secondary source stops onResult from rejecting the new bitmap
					// as already set.
					clearArtIdB();
					setSecondary(itemInfoB.id, itemInfoB.aaType, condition ? durationBounds.minDuration : 0);
				}
				artView.setAARatio(itemInfoA.ratio);
			} else if (itemInfoB.id == primaryArtKey && itemInfoB.aaType == primaryArtKind) {
				state = stateB;

				if (itemInfoA.id != secondaryArtKey || itemInfoA.aaType != secondaryArtKind) { // don't set the same art again
					artView.setFlags(false, true, true);
					clearArtIdB();
					setSecondary(itemInfoA.id, itemInfoA.aaType, condition ? durationBounds.minDuration : 0);
				}
				artView.setAARatio(itemInfoB.ratio);
			} else if (itemInfoB.id == secondaryArtKey && itemInfoB.aaType == secondaryArtKind) {
				state = stateB;

				if (itemInfoA.id != primaryArtKey || itemInfoA.aaType != primaryArtKind) {
					setPrimary(itemInfoA.id, itemInfoA.aaType, condition ? durationBounds.minDuration : 0);
				}
				artView.setAARatio(itemInfoA.ratio);
			} else if (itemInfoA.id == secondaryArtKey && itemInfoA.aaType == secondaryArtKind) {
				state = stateB;

				final boolean primaryUpdated;
				if (itemInfoB.id == primaryArtKey && itemInfoB.aaType == primaryArtKind) {
					primaryUpdated = true;
				} else {
					// Clearing artIdA keeps onResult from dropping the new bitmap as a duplicate
					// source.
					artIdA = null;
					artLoadedA = false;
					primaryUpdated = false;
					setPrimary(itemInfoB.id, itemInfoB.aaType, condition ? durationBounds.minDuration : 0);
				}
				artView.setFlags(true, primaryUpdated, false);
				// setPrimary stored slot B's key. The swap then moves slot A's loaded art to the
				// primary and slot B's key to the secondary. onResult routes by key and kind, so a
				// result for slot B arriving after the swap lands in the secondary.
				swapSlots();
				artView.setAARatio(itemInfoA.ratio);
			} else {
				state = stateB;

				if (itemInfoA.id != primaryArtKey || itemInfoA.aaType != primaryArtKind) {
					setPrimary(itemInfoA.id, itemInfoA.aaType, condition ? durationBounds.minDuration : 0);
				}
				if (itemInfoB.id != secondaryArtKey || itemInfoB.aaType != secondaryArtKind) {
					setSecondary(itemInfoB.id, itemInfoB.aaType, condition ? durationBounds.minDuration : 0);
				}
				artView.setAARatio(itemInfoA.ratio);
			}
		} else { // not animating
			if (state == STATE_ANIMATED || state == STATE_ANIMATING) {
				// When leaving a two-slot state and slot A is the art already in the secondary,
				// the slots are swapped instead of reloading.
				if (itemInfoA.id == secondaryArtKey && itemInfoA.aaType == secondaryArtKind) { // secondary becomes primary
					artView.setFlags(true, false, false);
					swapSlots();
					resetSecondary();
					state = stateA;
					return;
				}
				artView.setFlags(false, false, false);
				resetSecondary();
			}
			if (state != stateA) {
				state = stateA;
			}
			if (itemInfoA.id != primaryArtKey || itemInfoA.aaType != primaryArtKind) {
				setPrimary(itemInfoA.id, itemInfoA.aaType, condition ? durationBounds.minDuration : 0);
			}
		}
	}

	private void clearArtIdB() {
		artIdB = null;
		artLoadedB = false;
	}

	private void resetSecondary() {
		secondaryArtKind = ITEM_NONE;
		secondaryArtKey = 0;
		artLoadedB = false;
		artIdB = null;
	}

	private void clearPrimary() {
		primaryArtKind = ITEM_NONE;
		primaryArtKey = 0;
		artLoadedA = false;
		artIdA = null;
	}

	/** Exchanges the primary and secondary art state */
	private void swapSlots() {
		// All five pairs must move together, since onResult reads key, kind, duration, loaded flag
		// and source per slot.
		final long key = primaryArtKey;
		primaryArtKey = secondaryArtKey;
		secondaryArtKey = key;
		final int kind = primaryArtKind;
		primaryArtKind = secondaryArtKind;
		secondaryArtKind = kind;
		final int style = styleA;
		styleA = styleB;
		styleB = style;
		final boolean loaded = artLoadedA;
		artLoadedA = artLoadedB;
		artLoadedB = loaded;
		final String id = artIdA;
		artIdA = artIdB;
		artIdB = id;
	}

	@SuppressWarnings("SameReturnValue")
	public final void onScrollStart(final boolean isFastScroll) {
		updateTransition(isFastScroll);
	}

	@SuppressWarnings("SameReturnValue")
	public final void onScrollEnd(final boolean animate) {
		updateTransition(animate);
	}

	@SuppressWarnings("SameReturnValue")
	public final void resumeIfPending() {
		if (state == STATE_ANIMATING) {
			updateTransition(true);
		}
	}

	@SuppressWarnings("SameReturnValue")
	public final void onScrollStop(final boolean animate) {
		updateTransition(animate);
	}

	private void setPrimary(final long id, final int type, final int maxDuration) {
		primaryArtKey = id;
		primaryArtKind = type;
		styleA = maxDuration;

		// styleA stores the duration that onResult uses later; dispatchArt either sets empty art
		// now or submits a load.
		dispatchArt(true, id, type, maxDuration);
	}

	private void setSecondary(final long id, final int type, final int maxDuration) {
		secondaryArtKey = id;
		secondaryArtKind = type;
		styleB = maxDuration;

		dispatchArt(false, id, type, maxDuration);
	}

	@SuppressWarnings("ConstantConditions")
	private void dispatchArt(boolean isPrimary, final long id, final int type, final int maxDuration) {
		if (id == 0) { // No art case - don't fire a load request, set the bitmap synchronously now
			if (isPrimary) {
				artIdA = null;
				artLoadedA = true;
			} else {
				artIdB = null;
				artLoadedB = true;
			}
			artView.setAABitmapWrapper(null, null, isPrimary, maxDuration);
		} else {
			// The request time is uptimeMillis cut to int, and onResult subtracts it to measure
			// latency. The isPrimary data is passed along, but onResult ignores it.
			artLoader.submitWithData(id, type, (int) SystemClock.uptimeMillis(), this, isPrimary ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	@Override
	public final boolean onResult(final boolean isFastResult, final long artKey, final int artType, final int reqTime, @NonNull final BitmapWrapper bitmapWrapper, final Object data) {
		boolean result = true; // handled
		if (artView == null || state == STATE_NON_ANIMATED) return false; // set invisible

		if (artKey == primaryArtKey && artType == primaryArtKind) {
			// A no-ref result cannot replace empty art already set synchronously for key 0.
			if (artLoadedA && bitmapWrapper.isNoRef()) return false;

			artLoadedA = false;

			// ignore the bitmap if its source is already set
			final String key = bitmapWrapper.getSource();
			// Sources are compared by reference, so the same String instance as artIdA means this
			// bitmap is already shown.
			if (bitmapWrapper.getSource() != artIdA) {
				artIdA = key;
			} else {
				return false;
			}
			// Example: requested with minDuration 50 at time 1000 and delivered at 1700, dt is 700
			// > 500, so the fade uses maxDuration, 250 by default. Fast results and zero durations
			// keep the stored value.
			int duration = styleA;
			if (!isFastResult && duration != 0) {
				final int dt = (int) (SystemClock.uptimeMillis() - reqTime);
				if (dt > 500) {
					duration = durationBounds.maxDuration;
				}
			}
			artView.setAABitmapWrapper(key, (bitmapWrapper.isNoRef() ? null : bitmapWrapper), true, duration);
		} else if (artKey == secondaryArtKey && artType == secondaryArtKind) {
			if (artLoadedB && bitmapWrapper.isNoRef()) return false;

			// ignore the bitmap if its source is already set
			final String key = bitmapWrapper.getSource();
			if (bitmapWrapper.getSource() != artIdB) {
				artIdB = key;
			} else {
				return false;
			}
			artLoadedB = false;
			int duration = styleB;
			if (!isFastResult && duration != 0) {
				final int dt = (int) (SystemClock.uptimeMillis() - reqTime);
				if (dt > 500) {
					duration = durationBounds.maxDuration;
				}
			}

			artView.setAABitmapWrapper(key, (bitmapWrapper.isNoRef() ? null : bitmapWrapper), false, duration);
		}

		return result;
	}

	public final void setTransitionParams(final int transitionPhase, int transitionDuration) {
		this.transitionPhase = transitionPhase;
		this.transitionDuration = transitionDuration;
		updateTransition(transitionDuration > 0);
	}

	public final void clearAndRefresh() {
		clearPrimary();
		resetSecondary();
		// Clearing both slots makes updateTransition request the primary again even if the layout
		// shows the same item.
		updateTransition(true);
	}

	/**
	 * Resets the primary and secondary art keys and types, then updates the transition.
	 */
	public final void reset() {
		// Unlike clearAndRefresh, this keeps loaded flags and source ids, so onResult may still
		// drop a bitmap whose source matches artIdA or artIdB.
		primaryArtKind = secondaryArtKind = ITEM_NONE;
		primaryArtKey = secondaryArtKey = 0;
		updateTransition(true);
	}

	/**
	 * minDuration fades new requests when animating; maxDuration replaces the stored duration when
	 * a load takes over 500 ms.
	 */
	public static final class DurationBounds {
		/* Min/max duration for animations */
		public int minDuration = 50, maxDuration = 250;
	}
}
