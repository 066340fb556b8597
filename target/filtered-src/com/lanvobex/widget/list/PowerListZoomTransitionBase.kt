package com.lanvobex.widget.list

import common.AppState
import common.BackgroundAware
import common.LayoutEngine
import common.Refreshable
import common.ScrollState
import common.ScrollableItem
import common.TransitionCallback
import common.TransitionRequest

internal abstract class PowerListZoomTransitionBase : PowerListTransitionBase(), BackgroundAware {

	private var zoomActive = false

	/**
	 * Zoom transitions do no per-frame work.
	 */
	final override fun onTransitionProgress(list: PowerList, progress: Float, s: Float) {

	}

	final override fun onTransitionEnd(list: PowerList, forward: Boolean) {
		super.onTransitionEnd(list, forward)
		// The scroll state is set after the base end handling has run.
		list.setScrollState(ScrollState.SLOW)
	}

	/**
	 * zoomActive is only assigned on the non-scrollable path and is never reset here. A scrollable
	 * target therefore keeps the previous value.
	 */
	final override val targetItemFlag: Boolean get() = zoomActive

	fun zoomTransition(list: PowerList, transReq: TransitionRequest?, cb: TransitionCallback?, forward: Boolean, correctRemove: Boolean, correctInsert: Boolean): Boolean {
		transReq ?: return false

		delegate = cb
		val transScroller = list.scroller
		val layoutState = list.itemStore
		val inNstart = transScroller.startTransition(transReq, forward, correctRemove, correctInsert, this)
		if (inNstart) {
			val srcItem = layoutState.currentItem
			// `!!` throws if the transition started without a target item.
			val targetItem = layoutState.target.item!!

			var place = srcItem.info.first
			var place1 = srcItem.info.last

			if (targetItem is ScrollableItem) {
				targetItem.scrollToIndex(place, layoutState.getScrollOffset(), false)

			} else {
				// Picks the centre of the visible range. For example, first 3 and last 8 give
				// (8-3+1)/2+3 = 6. A first of 0 skips this.
				if (place >= 1 && place <= place1) {
					var i = place
					place1 = (place1 - i + 1) / 2 + i // zoom by center
					i = place1

					zoomActive = AppState.computeSharedFlag(targetItem, i) // pick the center visible view

				}
			}

			if (srcItem is LayoutEngine) {
				// Source and target zoom in opposite directions.
				srcItem.animateZoom(0, 0, !forward)
			} else if (srcItem is Refreshable) {
				srcItem.refresh()
			}
			if (targetItem is LayoutEngine) {
				targetItem.animateZoom(0, 0, forward)
			} else if (targetItem is Refreshable) {
				targetItem.refresh()
			}
			return true
		}
		delegate = null
		return false
	}

	internal class PowerListZoomInTransition : PowerListZoomTransitionBase(), TransType.TransTypeZoomIn {
		override fun performTransition(list: PowerList, transReq: TransitionRequest?, place: Int, targetPlace: Int, correctRemove: Boolean, correctInsert: Boolean, cb: TransitionCallback?): Boolean {
			return zoomTransition(list, transReq, cb, true, correctRemove, correctInsert)
		}
	}

	internal class PowerListZoomOutTransition : PowerListZoomTransitionBase(), TransType.TransTypeZoomOut {
		override fun performTransition(list: PowerList, transReq: TransitionRequest?, place: Int, targetPlace: Int, correctRemove: Boolean, correctInsert: Boolean, cb: TransitionCallback?): Boolean {
			return zoomTransition(list, transReq, cb, false, correctRemove, correctInsert)
		}
	}

	/** Zoom transition with the target zoom */
	class PowerListZoomWithTargetZoomTransition(private val targetZoom: Int) : PowerListZoomTransitionBase(), TransType.TransTypeZoomWithTargetZoom {

		override fun performTransition(list: PowerList, transReq: TransitionRequest?, place: Int, targetPlace: Int, correctRemove: Boolean, correctInsert: Boolean, cb: TransitionCallback?): Boolean {
			// forward is always false here, the same as zoom out. targetZoom only reaches callers
			// through targetZoom_.
			return zoomTransition(list, transReq, cb, false, correctRemove, correctInsert)
		}

		override val targetZoom_: Int get() = this.targetZoom
	}
}
