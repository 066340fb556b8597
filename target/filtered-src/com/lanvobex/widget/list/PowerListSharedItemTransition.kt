package com.lanvobex.widget.list

import common.AALayout
import common.AnimatedItemInfo
import common.AppState
import common.BackgroundAware
import common.IdProvider
import common.IndexedItem
import common.ItemHolder
import common.LayoutEngine
import common.LayoutMarker
import common.ListItemState
import common.PositionResolver
import common.Refreshable
import common.SettableView
import common.TransitionCallback
import common.TransitionRequest

import android.view.View

/**
 * List transition impl that supports animating shared items for the transitions that define [TransType.TransTypeSharedItem]
 */
internal open class PowerListSharedItemTransition : PowerListTransitionBase(), TransType.TransTypeSharedItem, BackgroundAware {
	/**
	 * The view hidden for the shared item. It stays non-null until onTransitionEnd clears it.
	 */
	private var sharedView: View? = null
	private var sharedFlag: Boolean = false
	private var sharedPosition = 0
	/** Saved holder to make sure it still exists on transition end and that this is the same one */
	private var sharedHolder: ItemHolder? = null
	protected var forward: Boolean = true

	/**
	 * Reports the flag that performTransition computed for the target item at the resolved target
	 * position.
	 */
	final override val targetItemFlag: Boolean get() = sharedFlag

	final override fun performTransition(list: PowerList, transReq: TransitionRequest?, place: Int, targetPlace: Int, correctRemove: Boolean, correctInsert: Boolean, cb: TransitionCallback?): Boolean {
		val transScroller = list.scroller
		val layoutState = list.itemStore

		// A null request returns before the delegate is set, so the current delegate is kept.
		transReq ?: return false

		val targetInfo = transReq.info
		delegate = cb
		val srcItem = layoutState.currentItem
		val targetItem = transReq.item

		// -1 takes the position from the current item
		val place: Int = if (place == -1) {
			if (srcItem is IndexedItem) {
				srcItem.currentPosition()
			} else {
				srcItem.info.first
			}
		} else {
			place
		}
		var targetPlace = targetPlace

		// This is an identity check. The same info object means the layout is not changing, so the
		// target is laid out at the source place and targetPlace is forced to place.
		val fixPlace = layoutState.currentInfo === targetInfo // not switching layouts

		if (fixPlace) {
			val pos = srcItem.info.offset
			// A negative place skips layoutAt, but targetPlace is still set to it.
			if (place >= 0) {
				targetItem.layoutAt(place, place, pos, 0, 0)
			}
			targetPlace = place
		} else if (targetPlace == -1) {
			// resolve the target position by the item id
			val t = layoutState.currentInfo
			if (t is IdProvider) {
				val id = t.getItemIdAt(place)
				// An id of 0 is treated as having no id, and targetPlace then stays -1.
				if (id != 0L && targetInfo is PositionResolver) {
					targetPlace = targetInfo.resolvePosition(id, place, targetItem.info.first, targetItem.info.last, true)
				}
			}
		}

		// Items are re-read after startTransition because the store's current and target items are
		// read fresh from here on.
		if (transScroller.startTransition(transReq, forward, correctRemove, correctInsert, this)) {
			val srcItem = layoutState.currentItem
			val targetItem = layoutState.target.item
			val state = layoutState.state

			if (targetItem != null && (state == 2 || state == 1)) {
				applyFlagPair(srcItem, targetItem, correctRemove)
				sharedFlag = AppState.computeSharedFlag(targetItem, targetPlace)

				// updateLayout can change state and the items, so both are read again below.
				layoutState.updateLayout(changesInfo = true, initTarget = false)

				val state = layoutState.state

				if (state == 1 || state == 2) {

					val srcItem = layoutState.currentItem
					val targetItem = layoutState.target.item

					var performed = false
					if (targetItem != null) {

						val sharedLayout = targetItem is AALayout
						val sharedLayoutSrc = srcItem is AALayout
						// The shared animation runs only when exactly one of the two items is an
						// AALayout. Otherwise the refresh or swap fallback runs.
						val swapped = sharedLayout && sharedLayoutSrc
						var targetHolder: ItemHolder? = null
						var srcHolder: ItemHolder? = null
						if ((sharedLayout || sharedLayoutSrc) && !swapped) {
							srcHolder = layoutState.getHolder(srcItem, place)
							targetHolder = layoutState.getHolder(targetItem, targetPlace)

							if (targetHolder != null && srcHolder != null) {
								// The non-AALayout item, which must be a LayoutEngine, is the one
								// animated. Its holder is passed last.
								if (sharedLayout) {
									val item = srcItem
									if (item is LayoutEngine) {
										performed = true
										animateSharedPosition(targetItem, item, list, targetHolder, srcHolder)
									}
								} else {
									val item = targetItem
									if (item is LayoutEngine) {
										performed = true
										animateSharedPosition(srcItem, item, list, srcHolder, targetHolder)
									}
								}
							}
						}
						if (!performed) {
							if (targetItem is LayoutMarker) {
								if (srcItem is Refreshable) {
									srcItem.refresh()
								}
								if (targetItem is Refreshable) {
									targetItem.refresh()
								}
							} else {
								AppState.swapItems(srcItem, targetItem, 0, 0, 0, 0, true, false)
							}
						} else if (state == 2) {
							// the holders switch roles when only the current item is an AALayout
							val needSwap = sharedLayoutSrc && !sharedLayout

							// This runs at most once per transition, while sharedView is null, and
							// only when both holders have the same index.
							if (sharedView == null && srcHolder != null && targetHolder != null && srcHolder.index == targetHolder.index) {
								val srcTargetInfo = layoutState.target.targetInfo
								val view = srcHolder.view
								if (view is SettableView) {
									view.setSharedState(targetHolder.state)
								}
								if (srcTargetInfo is AnimatedItemInfo && view != null) {
									srcTargetInfo.onSharedItemMoved(targetHolder, view, targetHolder.index, targetHolder.state)
								}

								val src = if (needSwap) targetItem else srcItem
								val holder = if (needSwap) targetHolder else srcHolder
								val otherHolder = if (needSwap) srcHolder else targetHolder

								val index = src.info.index
								val srcPos = holder.getItemPosition(index)
								if (srcPos != null) {
									otherHolder.getItemState(index).setPosition(srcPos)
								}

								if (!needSwap) {
									// swap the views of the two holders
									val srcView = holder.view.also { holder.view = null }!!
									val dstView = otherHolder.view.also { otherHolder.view = null }!!

									otherHolder.attachView(srcView, otherHolder.index)
									holder.attachView(dstView, holder.index)
								}

								// Index and holder are kept so onTransitionEnd can check that the
								// same holder is still at this index.
								sharedPosition = holder.index
								this.sharedView = holder.view
								// The visibility change is wrapped in the list's update lock.
								list.beginLayoutUpdate()
								sharedView?.visibility = View.GONE
								this.sharedHolder = holder
								list.decrementUpdateLock()
							}
						}
					}
				}

				// Every path that reaches here ends with this second pass, whether or not a shared
				// step ran.
				layoutState.updateLayout(changesInfo = false, initTarget = true)
				return true
			}
		}
		// A failed start clears the delegate so the callback is not kept.
		delegate = null
		return false
	}

	/**
	 * Only AALayout items are touched. The first gets the passed value and the next is always
	 * cleared.
	 */
	protected open fun applyFlagPair(item: ListItemState, nextItem: ListItemState, forward: Boolean) {
		val item = item as? AALayout
		item?.flagged = forward

		val nextItem = nextItem as? AALayout
		nextItem?.flagged = false
	}

	final override fun onTransitionEnd(list: PowerList, forward: Boolean) {
		if (sharedView != null) {
			val sholder = sharedHolder
			// Visibility is restored only if the saved holder is not being removed and still sits
			// at the recorded index. Either way the saved state is dropped.
			if (sholder != null && !sholder.removing && sholder.index == sharedPosition) {
				list.beginLayoutUpdate()
				sharedView?.visibility = View.VISIBLE
				list.decrementUpdateLock()
				sharedView = null
				sharedHolder = null
				sharedPosition = -1
			} else {
				sharedView = null
				sharedPosition = -1
				sharedHolder = null
			}
		}
		super.onTransitionEnd(list, forward)
	}

	/**
	 * Example: a source height of 100 centred at 50 and a target height of 50 centred at 225 give
	 * scale 2, posDiff 175 and animPos 175/2+225 = 312.5. A zero target height gives an infinite
	 * float scale, not an exception.
	 */
	protected open fun animateSharedPosition(item: ListItemState, targetItem: LayoutEngine, list: PowerList, sharedPositionSrc: ItemHolder, sharedPosition: ItemHolder) {
		// shared pos animation
		val targetPos = sharedPosition.getItemPosition((targetItem as ListItemState).info.index)!!
		// `!!` throws if either holder has no position for the item's index.
		val srcPos = sharedPositionSrc.getItemPosition(item.info.index)!!

		val scale = srcPos.height().toFloat() / targetPos.height().toFloat()

		val dstPos = (srcPos.start + srcPos.end) / 2f
		val orgPos = (targetPos.start + targetPos.end) / 2f

		val posDiff = orgPos - dstPos

		val targetOffset = targetItem.computeOffset(targetPos, sharedPosition.state)

		val animPos = posDiff / scale + orgPos

		targetItem.animate(targetOffset, animPos, scale)
	}

	class PowerListSharedMoveUpItemTransition : PowerListSharedMoveItemTransitionBase()
	class PowerListSharedMoveDownItemTransition : PowerListSharedMoveItemTransitionBase()
	class PowerListSharedMoveDownForwardItemTransition : PowerListSharedMoveItemTransitionBase() {
		init {
			forward = true
			slideOffscreen = true
		}
	}
	class PowerListSharedMoveDownReverseItemTransition : PowerListSharedMoveItemTransitionBase() {
		init {
			forward = false
			slideOffscreen = true
		}
	}

	/**
	 * Support for animating items with "move" shared item type
	 */
	internal open class PowerListSharedMoveItemTransitionBase : PowerListSharedItemTransition() {
		/**
		 * Tells to slide item offscreen (to left if [forward] is true or to right if it's false)
		 */
		protected var slideOffscreen: Boolean = false

		/**
		 * Move transitions never change item flags.
		 */
		final override fun applyFlagPair(item: ListItemState, nextItem: ListItemState, forward: Boolean) {
			// no check is needed, it's the move item case
		}

		final override fun animateSharedPosition(item: ListItemState, targetItem: LayoutEngine, list: PowerList, sharedPositionSrc: ItemHolder, sharedPosition: ItemHolder) {
			// animate offscreen in the direction of forward or in direction opposite to it
			var offset = 0
			if (slideOffscreen) {
				// The offset is one full list width, negative when forward. For example, a width
				// of 1080 gives -1080 forward and 1080 in reverse.
				offset = list.width * (if (forward) -1 else 1)
			}
			// Minus half the item height, so a height of 80 gives -40.
			val scaledOffset = -item.bounds.height() / 2

			AppState.swapItems(targetItem as ListItemState, item, offset, 0, offset, scaledOffset, true, false)
		}
	}
}
