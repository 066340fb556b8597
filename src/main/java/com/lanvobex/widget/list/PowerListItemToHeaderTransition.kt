/*
 * A list transition that moves an item's view into the target state's animated holder and lines up
 * the target header with the source item's title. startTransition asks the list scroller to start
 * the request with this object as the callback. On success it may detach the item view through
 * prepareTransitionView, copy the title text and positions into the header holder, lay out the
 * source and target states around the moved view, and shift the header button's ripple bounds. It
 * then hides the source title and brings the moved view to the front. The fields filled in
 * startTransition are read later. cancelTransition, which runs when the transition is deactivated,
 * uses the saved DragInfo and transition view. onTransitionFinished restores the title's
 * visibility.
 */
package com.lanvobex.widget.list

import common.AppState
import common.ActivityUtils
import common.AAItemHost
import common.AnimatedChild
import common.AnimatedItemInfo
import common.BackgroundAware
import common.BufferUtils
import common.BusMessageTarget
import common.DragInfo
import common.HeaderLayout
import common.ItemHolder
import common.ItemInfo
import common.ListItemState
import common.RippleStateHandler
import common.ScrollProvider
import common.ScrollableItemState
import common.SettableView
import common.TransitionCallback
import common.TransitionRequest
import com.lanvobex.audioplayer.R
import com.lanvobex.widget.base.FastButton
import com.lanvobex.widget.base.FastTextView
import com.lanvobex.widget.base.SceneFastLayout
import com.lanvobex.widget.player.list.AAItemView
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import kotlin.math.roundToInt

class PowerListItemToHeaderTransition : PowerListTransitionBase(), TransType.TransTypeItemToHeader, BackgroundAware {
    /**
     * Holds the source title's left, top, right and bottom in its parent, captured when a header
     * button exists. It anchors the button's ripple bounds.
     */
    @JvmField var headerRect: Rect? = null
    @JvmField var headerButton: FastButton? = null
    @JvmField var headerTitle: FastTextView? = null
    /**
     * Holds the holder whose view was moved. cancelTransition may replace it with a holder it
     * finds again.
     */
    @JvmField var sourceHolder: ItemHolder? = null
    @JvmField var transitionView: View? = null
    /**
     * Set from AppState.isSelected(targetState, 0) and reported by isAnimating.
     */
    @JvmField var animating = false
    @JvmField var dragInfo: DragInfo? = null
    @JvmField var sceneParams: BusMessageTarget? = null
    /**
     * Holds the title's visibility from before it is hidden, so onTransitionFinished can restore
     * it.
     */
    @JvmField var titleVisibility = 0

    override fun startTransition(
        list: PowerList, request: TransitionRequest?, fromIndex: Int, toIndex: Int, animate: Boolean,
        visibilityChange: Boolean,
        delegate: TransitionCallback?
    ): Boolean {
        val itemStore = list.itemStore
        // A null request returns false before the delegate is stored. A false from the scroller
        // instead clears the delegate.
        request ?: return false
        this.delegate = delegate
        val sourceState: ListItemState = itemStore.currentState()
        // A fromIndex of -1 means there is no source holder, so the item view is never moved.
        val sourceHolder: ItemHolder? = if (fromIndex != -1) itemStore.findHolder(sourceState, fromIndex) else null

        val targetState = request.state
        val targetInfo = request.info
        val scroller = list.scroller
        val startResult = scroller.startRequest(request, true, animate, visibilityChange, this)
        if (startResult) {
            animating = AppState.isSelected(targetState, 0)
            itemStore.setFlags(true, false)

            val targetScrollable = targetState is ScrollableItemState
            var transView: View? = null

            var transitionX = 0
            var transitionY = 0
            var transitionWidth = 0
            var transitionHeight = 0

            val targetAnimState = (targetState as? ScrollableItemState)?.animState
            // The item view is moved only when the target's anim state has an animation and the
            // target info has a rowCount of 0. Otherwise the transition rectangle stays at 0,0
            // with size 0.
            val targetHolder =
                if (sourceHolder != null && targetAnimState != null && targetAnimState.hasAnimation() && targetState.info.rowCount() == 0) sourceHolder else null
            if (targetHolder != null) {
                val itemView = targetHolder.itemView
                if (itemView != null) {
                    // Touch slot, child index and holder index are saved so cancelTransition can
                    // find the holder again through ActivityUtils.findHolder.
                    val dragInfo = DragInfo()
                    dragInfo.touchSlot = targetHolder.touchSlot
                    dragInfo.childIndex = list.indexOfChild(itemView)
                    dragInfo.index = targetHolder.index
                    this.dragInfo = dragInfo
                    this.sourceHolder = targetHolder

                    transView = prepareTransitionView(list, targetHolder, targetState, targetInfo)
                    transitionView = transView
                    // If prepareTransitionView returns null, the coordinates stay 0 and the later
                    // layout uses an empty rectangle.
                    if (transView != null) {
                        transitionX = transView.getX().toInt()
                        transitionY = transView.getY().toInt()
                        transitionWidth = transView.width
                        transitionHeight = transView.height
                    }
                }
            }

            val sourceScrollable = sourceState is ScrollableItemState
            val bothScrollable = sourceScrollable && targetScrollable

            if (bothScrollable) {
                val animState1 = (sourceState as ScrollableItemState).animState
                val animState2 = (targetState as ScrollableItemState).animState
                if (animState1 != null && animState1.hasAnimation() && animState2 != null) {
                    val holder1 = animState1.holder
                    val sourceItem1 = holder1.itemView
                    if (sourceItem1 != null) {
                        val index = sourceState.info.position
                        // newIndex picks the other of slots 0 and 1. Position 0 gives 1, and any
                        // other position, such as 3, gives 0.
                        val newIndex = if (index == 0) 1 else 0
                        val pos = holder1.getPosition(index)
                        val titleView = sourceItem1.findViewById<FastTextView?>(R.id.title)
                        val headerHolder = animState2.headerHolder
                        if (titleView != null && headerHolder != null && !headerHolder.detached) {
                            val headerItem = headerHolder.itemView as? ViewGroup
                            if (headerItem != null) {
                                titleVisibility = titleView.visibility
                                headerTitle = titleView

                                val headerButton = headerItem.findViewById<FastButton?>(R.id.title)

                                if (headerButton != null) headerButton.setTextBuffer(BufferUtils.toBuffer(titleView.textBuffer))
                                val sceneId = pos.sceneId
                                // Only scene_header_1 is kept. Any other source scene id applies
                                // scene 0 to the header.
                                val containsSceneId = sceneId == R.id.scene_header_1
                                val actualSceneId = if (containsSceneId) sceneId else 0
                                (headerItem as SceneFastLayout).sceneDelegate.applyScene(actualSceneId)
                                // Both header slots copy the item's geometry. The source slot gets
                                // the filtered scene and the other slot gets
                                // scene_header_back_decor, so the two slots differ only in scene.
                                val headerSrcPos = headerHolder.getPosition(sourceState.info.position)
                                headerSrcPos.copyFrom(pos)
                                headerSrcPos.sceneId = actualSceneId

                                val headerTgtPos = headerHolder.getPosition(newIndex)
                                headerTgtPos.copyFrom(pos)
                                headerTgtPos.sceneId = R.id.scene_header_back_decor

                                if (headerButton != null) {
                                    headerRect = Rect(titleView.getLeft(), titleView.getTop(), titleView.getRight(), titleView.getBottom())
                                    this.headerButton = headerButton
                                    // The tag under scene_header_back_decor must be set, because a
                                    // null tag makes this non-null cast throw.
                                    this.sceneParams = headerButton.getTag(R.id.scene_header_back_decor) as BusMessageTarget
                                }

                                if (headerItem is HeaderLayout && list is ScrollProvider) headerItem.setScrollOffset((list as ScrollProvider).scrollOffset())
                                // Without a header button, the header is measured with EXACTLY
                                // specs and laid out at the target slot's size, so it matches w by
                                // h.
                                if (headerButton == null) {
                                    val w = headerTgtPos.width()
                                    val h = headerTgtPos.height()
                                    headerItem.forceLayout()
                                    headerItem.measure(
                                        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
                                    )
                                    headerItem.layout(0, 0, w, h)
                                }
                            }
                        }
                    }
                }
            }

            // The unary minus applies before the division, and the division truncates toward zero.
            // Example: transition y 100, height 60 and source height 40 give shift -20 and endX
            // 140.
            val shift = -sourceState.bounds.height() / 2
            val endX = transitionY + transitionHeight + shift
            AppState.animate(sourceState, targetState, 0, endX, 0, 0, false, true)

            // Only a source with more than one child is laid out at the transition rectangle. The
            // target's boundsRect is then set to the same rectangle, reusing an existing Rect, and
            // its layoutMode is set to 2.
            if (sourceState is ScrollableItemState && sourceState.childCount() > 1) {
                val listWidth = list.getWidth()
                val listHeight = list.getHeight()
                AppState.layoutItem(sourceState, transitionX, transitionY, transitionX + transitionWidth, listWidth, listHeight)

                if (targetState is ScrollableItemState) {
                    val toState = targetState
                    val x0 = transitionX
                    val y0 = transitionY
                    val x1 = transitionX + transitionWidth
                    val y1 = transitionY + transitionHeight
                    var boundsRect = toState.boundsRect
                    if (boundsRect == null) {
                        boundsRect = Rect()
                        toState.boundsRect = boundsRect
                    }
                    // Kotlin's indexed-set operator here calls Rect.set(x0, y0, x1, y1).
                    boundsRect[x0, y0, x1] = y1
                    toState.layoutMode = 2
                }
            }

            if (bothScrollable) {
                val srcHeaderButton = headerButton
                val titleView = headerTitle
                val childParams = sceneParams
                val headerRect = headerRect
                // This needs all four values captured for the header button in the bothScrollable
                // branch above.
                if (titleView != null && srcHeaderButton != null && childParams != null && headerRect != null) {
                    itemStore.setFlags(false, true)
                    val newRect = childParams.bounds
                    val oldRect = childParams.capturedBounds
                    val left = headerRect.left
                    val top = headerRect.top
                    // The rectangle keeps the captured size but moves to the title's origin.
                    // Example: a title at (10, 20) with captured size 80 by 30 gives (10, 20, 90,
                    // 50).
                    newRect[left, top, left + oldRect.width()] = top + oldRect.height()

                    // Ripple bounds are pushed once at the unshifted rectangle and again after the
                    // offset.
                    RippleStateHandler.updateBounds(srcHeaderButton, newRect.left, newRect.top, newRect.right, newRect.bottom, false)

                    // Shift by the scaled difference between the button's and the title's drawable offsets.
                    val dx = ((srcHeaderButton.drawableX - titleView.drawableX) * titleView.scaleX).roundToInt()
                    val dy = ((srcHeaderButton.drawableY - titleView.drawableY) * titleView.scaleY).roundToInt()
                    // Example: a drawableX difference of 6 with scaleX 0.5 gives dx 3, so the
                    // rectangle moves 3 pixels left.
                    newRect.offset(-dx, -dy)

                    RippleStateHandler.updateBounds(srcHeaderButton, newRect.left, newRect.top, newRect.right, newRect.bottom, false)
                }
            }
            if (transView != null) {
                // Hiding the title and raising the moved view happen between beginLayoutUpdate and
                // decrementUpdateLock, so both changes fall inside one layout update.
                list.beginLayoutUpdate()
                if (headerTitle != null) headerTitle!!.setVisibility(View.INVISIBLE)
                list.bringChildToFront(transView)

                list.decrementUpdateLock()
            }
        } else this.delegate = null
        return startResult
    }

    override fun setActive(list: PowerList, active: Boolean) {
        // Cancelling runs before super, so the moved view is reclaimed while the transition is
        // still marked active.
        if (!active) cancelTransition(list)
        super.setActive(list, active)
    }

    fun cancelTransition(list: PowerList) {
        val itemStore = list.itemStore
        val holder = itemStore.currentRequest.info
        val dragInfo = dragInfo
        val transitionView = transitionView
        // The method returns early unless a view was moved, its DragInfo exists, and the current
        // request info is a ScrollableItemState with an anim state.
        if (transitionView == null || dragInfo == null || holder !is ScrollableItemState) return

        val holderAnimState = holder.animState ?: return

        val state1: ListItemState = itemStore.currentState()

        val animHolder = holderAnimState.holder
        val view = animHolder.itemView
        // Only if the anim holder still holds the moved view is it detached and the anim state
        // cleared. Otherwise nothing changes.
        if (view === transitionView) {
            animHolder.itemView = null
            holderAnimState.clear()
            holderAnimState.animatedChild = null

            if (view === transitionView) {
                // The lookup uses the touch slot, index and child index saved in startTransition.
                // A null result keeps the previous sourceHolder.
                val holder1: ItemHolder? =
                    ActivityUtils.findHolder(state1, list, dragInfo.touchSlot, transitionView, dragInfo.index, dragInfo.childIndex, false)
                if (holder1 != null) sourceHolder = holder1
            }
        }
    }

    override fun onTransitionFinished(list: PowerList?, success: Boolean) {
        // Restores the title's visibility from before it was hidden. Clearing headerTitle
        // afterwards means a second finish does not apply it again.
        if (headerTitle != null) headerTitle!!.setVisibility(titleVisibility)

        headerTitle = null
        sceneParams = null
        super.onTransitionFinished(list, success)
    }

    override fun isAnimating(): Boolean {
        return animating
    }

    companion object {
        /**
         * Moves the holder's item view into the target state's animated holder.
         *
         * @return the moved item view or null.
         */
        @JvmStatic
        fun prepareTransitionView(
            list: PowerList, holder: ItemHolder, targetState: ListItemState, targetInfo: ItemInfo?
        ): View? {
            val itemView = holder.itemView
            if (itemView == null) return null

            val viewParent: ViewParent? = itemView.getParent()
            // The item view's parent must be the list itself or a PowerList placed directly inside
            // it.
            if (viewParent == null || viewParent !== list && (viewParent !is PowerList || viewParent.getParent() !== list)) return null

            val listState: ListItemState = list.itemStore.currentState()
            val listIndex = listState.info.position
            // A current position of -1 returns null.
            if (listIndex == -1) return null

            val pos = holder.findPosition(listIndex)
            if (pos == null || pos.isEmpty()) return null

            val targetIndex = targetState.info.position

            val fromState = (targetState as? ScrollableItemState)?.animState
            if (fromState == null) return null

            val fromPos = fromState.holder.findPosition(targetIndex)
            // The target slot must lie fully inside 0..width and 0..height of the list. For
            // example, right = 1081 on a list 1080 pixels wide returns null. No state changes
            // before this check, so each null return leaves the holder as it was.
            if (fromPos == null || fromPos.isEmpty() || fromPos.left < 0 || fromPos.top < 0 || fromPos.right > list.getWidth() || fromPos.bottom > list.getHeight()) return null

            // From here on, the view leaves the source holder for good.
            holder.itemView = null

            val dragInfo = DragInfo()
            dragInfo.index = holder.index
            dragInfo.touchSlot = holder.touchSlot
            // indexOfChild returns -1 when the view sits in a nested PowerList rather than
            // directly in the list.
            dragInfo.childIndex = list.indexOfChild(itemView)

            val from = fromState.holder
            if (itemView is SettableView) (itemView as SettableView).setAlpha(-2)

            fromState.dragInfo = dragInfo
            // The view is attached only if the animated holder does not already hold it.
            if (itemView !== from.itemView) from.attachView(itemView, holder.touchSlot)

            // The animated holder's slot for the current list position takes the source geometry.
            val fromPosTo = from.getPosition(listIndex)
            fromPosTo.copyFrom(pos)

            val headerViewId = fromState.headerViewId
            // With NO_ID, or with a found view that is not an AnimatedChild, animatedChild becomes
            // null.
            val headerView = if (headerViewId != View.NO_ID) itemView.findViewById<View?>(headerViewId) else null
            fromState.animatedChild = headerView as? AnimatedChild

            fromState.state = 0

            // Only an AnimatedItemInfo target pushes its item state, scene state, scene flags and
            // elevation into the attached view.
            if (targetInfo is AnimatedItemInfo) {
                val animatedTargetInfo = targetInfo as AnimatedItemInfo
                val animParams = animatedTargetInfo.params

                val toHolder = fromState.holder

                val itemView1 = toHolder.itemView
                if (itemView1 is AAItemView) (itemView1 as AAItemView).updateItemState(animatedTargetInfo.itemState, toHolder.index, animParams.sceneState)
                if (itemView1 is AAItemHost) {
                    val host = itemView1 as AAItemHost
                    val sceneFlags = animParams.sceneFlags
                    val elevation = animParams.elevation
                    // An AAItemHost must also be an AAItemView, or this cast throws.
                    val aaItemView = host as AAItemView
                    aaItemView.sceneFlags = sceneFlags
                    aaItemView.sceneElevation = elevation
                }
            }
            return itemView
        }
    }
}
