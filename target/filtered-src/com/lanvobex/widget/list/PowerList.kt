package com.lanvobex.widget.list

import common.AccessibilityCompat
import common.ClickListener
import common.DataSource
import common.Dragger
import common.EdgeEffects
import common.FlingController
import common.Flingable
import common.FocusableItem
import common.GestureHandler
import common.IndexMapper
import common.IndexedAdapter
import common.ItemArrays
import common.ItemClickListener
import common.ItemHolder
import common.ItemListener
import common.ItemPool
import common.KeyHandler
import common.LEAttachState
import common.LayoutState
import common.ListAnimationHost
import common.ListBehavior
import common.ListCallbacks
import common.ListContainer
import common.ListDataObserver
import common.ListDefaults
import common.ListDelegate
import common.ListElement
import common.ListEntry
import common.ListFocusHandler
import common.ListHeaderState
import common.ListIndexer
import common.ListInteractionListener
import common.ListStateManager
import common.Logger
import common.NavStateListener
import common.OverScrollable
import common.PositionAwareLayout
import common.PositionMover
import common.PowerListLayoutParams
import common.SceneManager
import common.ScreenOnHolder
import common.ScrollHideRunnable
import common.ScrollListener
import common.ScrollRangeProvider
import common.ScrollState
import common.ScrollStateListener
import common.Scrollable
import common.ScrollableListener
import common.SelectionState
import common.SlotState
import common.SlotUtils
import common.StateBusListener
import common.StyleAttrs
import common.TouchScrollHost
import common.TouchScroller
import common.TouchStateSupport
import common.ViewCallbacks
import common.ViewUtils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.widget.Navbar
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.base.FastLayout

open class PowerList : ViewGroup, ListContainer, ListCallbacks, Flingable, KeyHandler, ScrollListener, ScrollableListener, ClickListener, ListFocusHandler, StateBusListener, ListInteractionListener, ScrollStateListener, ViewCallbacks, GestureHandler, OverScrollable {

    @JvmField
    var overlayBehavior: ListBehavior? = null

    /** 0 = normal, 1 = selection mode. */
    @JvmField
    var mode: Int = 0

    @JvmField
    var laidOut: Boolean = false

    @JvmField
    var navbar: Navbar? = null

    @JvmField
    var indexer: ListIndexer? = null

    @JvmField
    var sizeChanged: Boolean = false

    @JvmField
    var willNotDrawCached: Boolean = false

    @JvmField
    var rootBound: Boolean = false

    @JvmField
    var temporarilyDetached: Boolean = false

    @JvmField
    var emptyState: Boolean = false

    @JvmField
    var overscrollInsets: Rect? = null

    @JvmField
    var pendingBehavior: ListBehavior? = null

    @JvmField
    var itemListener: ItemClickListener? = null

    @JvmField
    var scrollInsets: Rect? = null

    @JvmField
    var scrollbarFader: ScrollHideRunnable? = null

    @JvmField
    var listDelegate: ListDelegate? = null

    @JvmField
    var fastLayout: FastLayout? = null

    /**
     * Bit flags, as used below. 1 blocks item clicks, 2 blocks scrolling, 4 and 8 gate press and
     * tap, 4 or 8 blocks moveToItem, 0x10 blocks clearEdgeEffects, and 1 or 0x20 blocks behaviors.
     * Any non-zero value disables navigation.
     */
    @JvmField
    var stateFlags: Int = 0

    @JvmField
    var layoutSuspendCount: Int = 0

    @JvmField
    var navAllowed: Boolean = true

    @JvmField
    var touchHandler: DataSource = ListDefaults.DEFAULT_TOUCH_HANDLER

    @JvmField
    val scrollState: ScrollState = ScrollState()

    @JvmField
    var listViewId: Int = -1

    @JvmField
    var indexerViewId: Int = -1

    @JvmField
    val scrollController: SceneManager = SceneManager(this)

    @JvmField
    val selectionHelper: SelectionState = SelectionState(this)

    @JvmField
    val flingController: FlingController = FlingController(this)

    @JvmField
    val stateManager: ListStateManager = ListStateManager(this)

    @JvmField
    var edgeEffects: EdgeEffects? = null

    @JvmField
    var scrollBarsEnabled: Boolean = false

    @JvmField
    val animator: ListAnimationHost?

    // --- Constructors ---

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleRes: Int) : super(context, attrs, 0, defStyleRes) {

        // Styled attributes are read only when attributes or a style resource are given. The style
        // resource is passed as defStyleRes, with defStyleAttr 0.
        if (attrs != null || defStyleRes != 0) {
            val ta = context.obtainStyledAttributes(attrs, StyleAttrs.POWER_LIST, 0, defStyleRes)

            listViewId = ta.getResourceId(1, -1)
            indexerViewId = ta.getResourceId(2, -1)

            // The default is opaque black (0xFF000000). An explicit 0 disables edge glows.
            val edgeColor = ta.getColor(0, -0x1000000)
            if (edgeColor != 0) {
                edgeEffects = EdgeEffects(edgeColor)
            }

            ta.recycle()
        }

        setScrollBarStyle(0)
        setOverScrollMode(0)

        val hasScrollBars = isVerticalScrollBarEnabled || isHorizontalScrollBarEnabled
        scrollBarsEnabled = hasScrollBars
        if (hasScrollBars) {
            updateWillNotDraw()
        }

        animator = ListAnimationHost.create(context)

        // AUTO is raised to YES, so accessibility services always see the list.
        if (importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }

    override fun getCurrentPosition(): Int {
        val last = stateManager.currentElement()
        return if (last is IndexedAdapter) last.getSelectedPosition() else 0
    }

    override fun isSelectionMode(): Boolean {
        return mode == 1
    }

    /**
     * Falls back to the previous slot's element when the current one is absent or not Scrollable.
     * The same applies to getScrollRange and getElementFlags.
     */
    final override fun getScrollOffset(): Int {
        val tv = stateManager
        val curItem = tv.currentSlot.element as ListElement?
        if (curItem is Scrollable) return curItem.getScrollOffset()
        val prevItem = tv.previousSlot.element as ListElement?
        if (prevItem is Scrollable) return prevItem.getScrollOffset()
        return 0
    }

    /**
     * The count is clamped at zero, so an extra end call cannot leave it negative and block a
     * later suspension from ending.
     */
    fun endLayoutSuspend() {
        layoutSuspendCount--
        if (layoutSuspendCount < 0) layoutSuspendCount = 0
    }

    open fun notifyItemBound(ih: ItemHolder) {
        itemListener?.onItemLongClick(ih)
    }

    open fun rebindItem(item: ListElement, flag1: Boolean, skipLayout: Boolean, changed: Boolean) {
        if (flag1) notifyDelegateItem(item)
        val state = item.attachState
        updateItemLayout(item, state.position, state.itemCount(), false, 0f, 0f)
    }

    open fun onItemDetached(item: ListElement) {}

    open fun updateNavbarState() {
        val tv = stateManager
        val curItem = tv.currentSlot.listener as ItemListener?
        if (curItem is NavStateListener) curItem.onNavStateChanged()
        val prevItem = tv.previousSlot.listener as ItemListener?
        if (prevItem is NavStateListener) prevItem.onNavStateChanged()
        navbar?.updateListState(false)
    }

    /**
     * This does nothing while navigation is disallowed. Holders are refreshed in the current pool
     * and element, and in the previous pool and element, then a full relayout follows. The
     * previous pool is skipped when it is the current one.
     */
    fun releaseEdgeEffects() {
        if (!navAllowed) return
        val tv = stateManager
        @Suppress("UNCHECKED_CAST")
        ItemArrays.refreshAll(tv.itemPool.items as Array<ItemHolder?>)
        val curItem = tv.currentSlot.element as ListElement?
        if (curItem != null) {
            val pool = curItem.holders()
            if (pool != null) ItemArrays.refreshAll(pool)
        }
        val prevPool = tv.previousSlot.pool as ItemPool?
        if (tv.itemPool !== prevPool && prevPool != null) {
            @Suppress("UNCHECKED_CAST")
            val items = prevPool.items as Array<ItemHolder?>?
            if (items != null) ItemArrays.refreshAll(items)
        }
        val prevItem = tv.previousSlot.element as ListElement?
        if (prevItem != null) {
            val pool = prevItem.holders()
            if (pool != null) ItemArrays.refreshAll(pool)
        }
        tv.relayout(true, true)
    }

    open fun refreshEdgeEffects() {
        val tv = stateManager
        val curItem = tv.currentSlot.listener as ItemListener?
        if (curItem is NavStateListener) {
            val listener = curItem
        }
        val prevItem = tv.previousSlot.listener as ItemListener?
        if (prevItem is NavStateListener) {
            val listener = prevItem
        }
    }

    /**
     * The count comes from the header when the slot state carries one, and is then passed through
     * the index mapper if present. When the current slot has no element, the previous slot's state
     * is used. onEmptyChanged fires only when emptiness actually changes.
     */
    open fun syncSelectionState(flag: Boolean) {
        val selection = selectionHelper.selection
        val list = selectionHelper.list
        val tv = list.stateManager
        var count = tv.itemCount()
        val slot = tv.currentSlot
        val state = (if (slot.element as ListElement? == null) tv.previousSlot else slot).state as SlotState?
        if (state is ListHeaderState) {
            val header = state.header
            count = if (header == null) 0 else header.count
        }
        val mapper = tv.currentItemListener()
        if (mapper is IndexMapper) {
            count = mapper.map(count)
        }
        selectionHelper.mayBeSelectableCount = count
        if (selection != null) {
            selectionHelper.selectableCount = count
            val selected = selectionHelper.selectionCount
            list.onSelectionChanged(count, selected, count == selected)
        }
        if (flag) setScrollerActive(false)
        val itemCount = stateManager.itemCount()
        val empty = itemCount == 0
        if (emptyState != empty) {
            emptyState = empty
            onEmptyChanged(itemCount, empty)
        }
    }

    open fun onSelectionChanged(count: Int, selected: Int, allSelected: Boolean) {}

    open fun onInteractionChanged(flag: Boolean) {}

    final override fun canClickItems(): Boolean {
        return (stateFlags and 1) == 0
    }

    fun beginLayoutSuspend() {
        layoutSuspendCount++
    }

    /**
     * isAssignableFrom is checked against the requested class. A request for a common supertype
     * therefore gets a HeaderBehavior first.
     */
    open fun createBehavior(behaviorClass: Class<*>): ListBehavior? {
        return if (behaviorClass.isAssignableFrom(HeaderBehavior::class.java)) {
            HeaderBehavior(this)
        } else if (behaviorClass.isAssignableFrom(FooterBehavior::class.java)) {
            FooterBehavior(this)
        } else null
    }

    open fun onScrollStart() {}

    /**
     * When the view is moved in from another parent, flag 0x40 is set on its state at this
     * position.
     */
    fun attachItemView(position: Int, ih: ItemHolder) {
        val v = ih.view
        if (v != null) {
            val p = v.parent
            if (p != this) {
                if (p != null) {
                    (p as ViewGroup).removeViewInLayout(v)
                }
                addViewInLayout(ih.view, -1, PowerListLayoutParams.DEFAULT, true)
                val ri = ih.stateAt(position)
                if (ri != null) {
                    ri.flags = ri.flags or 0x40
                }
            }
        }
    }

    fun addStateFlags(flags: Int) {
        stateFlags = flags or stateFlags
        if (stateFlags != 0) {
            if (navAllowed && navAllowed) {
                navAllowed = false
                refreshEdgeEffects()
            }
        }
    }

    /**
     * The delegate takes over scroll state, the indexer and scrollbar drawing. Removing it
     * rebuilds scrollBarsEnabled from this view's own scrollbar settings.
     */
    fun setListDelegate(delegate: ListDelegate?) {
        if (delegate != null) {
            delegate.setScrollState(scrollState)
            delegate.setList(this)
            delegate.setIndexer(indexer)
            listDelegate = delegate
            if (scrollBarsEnabled) {
                setVerticalScrollBarEnabled(false)
                setHorizontalScrollBarEnabled(false)
                scrollBarsEnabled = false
            }
            notifyDelegateItem(stateManager.currentElement())
            return
        }
        val oldDelegate = listDelegate
        if (oldDelegate != null) {
            oldDelegate.setScrollState(null)
            oldDelegate.setList(null)
            oldDelegate.setIndexer(null)
            listDelegate = null
        }
        scrollBarsEnabled = isVerticalScrollBarEnabled || isHorizontalScrollBarEnabled
    }

    /**
     * The screen-on hold is acquired only when going from mode 0 to 1 and released only when going
     * from 1 to 0, so acquires and releases stay paired. Entering any non-zero mode disables
     * navigation.
     */
    fun setTouchMode(mode: Int) {
        when (mode) {
            0 -> {
                if (this.mode == 1) {
                    val sh = ScreenOnHolder.get(context)
                    sh?.release()
                }
            }
            1 -> {
                if (this.mode == 0) {
                    val sh = ScreenOnHolder.get(context)
                    sh?.acquire()
                }
            }
        }
        if (this.mode != mode) {
            this.mode = mode
            val allowed = navAllowed
            if (allowed && mode != 0 && allowed) {
                navAllowed = false
                refreshEdgeEffects()
            }
        }
    }

    /**
     * Position -1 means the element is not attached, so nothing moves. The touch scroller is
     * preferred, and moveToItem is used otherwise.
     */
    fun scrollToItem(position: Int) {
        val current = stateManager.currentElement()
        if (current.attachState.position == -1) return
        val scroller = getTouchScroller()
        if (scroller is TouchScroller && current is ListEntry) {
            scroller.scrollTo(position, current)
            return
        }
        moveToItem(position)
    }

    override fun syncFastLayout(position: Int, flag: Boolean): Boolean {
        val layout = fastLayout
        if (layout != null) {
            return (layout as PositionAwareLayout).syncPosition(getCurrentPosition(), position, flag)
        }
        return true
    }

    /**
     * Reassigning the same handler is a no-op. A new handler is reset before it is attached.
     */
    fun setTouchHandler(dataSource: DataSource) {
        if (touchHandler !== dataSource) {
            dataSource.reset()
            touchHandler = dataSource
            dataSource.attach(this)
        }
    }

    open fun notifyDelegateItem(item: ListElement) {
        listDelegate?.update(0)
    }

    final override fun pressAt(x: Float, y: Float, consume: Boolean): Boolean {
        val flags = stateFlags
        // Skipped only when flag 8 is set and either flag 4 is set or the touch is consumed.
        if (((flags and 4) == 0 && !consume) || (flags and 8) == 0) {
            beginLayoutSuspend()
            val tv = stateManager
            val current = tv.currentElement()
            val attachState = current.attachState as LEAttachState
            if (current.hitTest(x, y)) {
                current.press(attachState.position, attachState.firstIndex, attachState.lastIndex, attachState.range.count, tv)
            }
            endLayoutSuspend()
            return true
        }
        return false
    }

    final override fun startListAnimation() {
        animator?.start()
    }

    /**
     * Ids of -1 mean the attribute was not set. The old indexer's back-reference is cleared before
     * the new one is linked.
     */
    open fun bindToRoot(root: View) {
        val indexerId = indexerViewId
        if (indexerId != -1) {
            val indexerView = root.findViewById<View>(indexerId)
            if (indexerView is ListIndexer) {
                listDelegate?.setIndexer(indexerView)
                val oldIndexer = indexer
                if (oldIndexer != null) {
                    (oldIndexer as ListIndexerPopupView).powerList = null
                }
                indexer = indexerView
                (indexerView as ListIndexerPopupView).powerList = this@PowerList
            }
        }

        val listId = listViewId
        if (listId != -1) {
            val listView = root.findViewById<View>(listId)
            if (listView is ListDelegate) {
                setListDelegate(listView)
            }
        }

        rootBound = true
    }

    final override fun awakenScrollBars(): Boolean {
        val delegate = listDelegate
        if (delegate != null) {
            delegate.awakenScrollBars()
            return false
        }
        return super.awakenScrollBars()
    }

    final override fun awakenScrollBars(startDelay: Int, invalidate: Boolean): Boolean {
        val delegate = listDelegate
        if (delegate != null) {
            delegate.awakenScrollBars(startDelay, invalidate)
            return false
        }
        return super.awakenScrollBars(startDelay, invalidate)
    }

    open fun halfThreshold(): Float = 0.5f

    final override fun releaseAt(x: Float, y: Float, activatePressState: Boolean) {
        beginLayoutSuspend()
        val tv = stateManager
        // Pending state must be applied before the attach state is read, or the layout update
        // would use the pre-release range.
        tv.applyPendingState()
        val current = tv.currentElement()
        val attachState = current.attachState as LEAttachState
        val count = attachState.range.count
        tv.list.updateItemLayout(current, attachState.position, count, activatePressState, x, y)
        endLayoutSuspend()
    }

    open fun onScrollFinished(first: Boolean, second: Boolean, skipInvalidate: Boolean) {
        endLayoutSuspend()
        overlayBehavior?.update()
        if (!skipInvalidate) invalidate()
        updateNavAllowed()
    }

    /**
     * Requests are refused while flag 1 or 0x20 is set. A pending behavior of a matching class is
     * reused. If activation fails, it stays pending for the next request. On success it replaces
     * the active behavior and cancels the old one.
     */
    fun requestBehavior(behaviorClass: Class<*>, force: Boolean): ListBehavior? {
        if ((stateFlags and 0x21) == 0) {
            var pending = pendingBehavior
            if (pending == null || !behaviorClass.isAssignableFrom(pending.javaClass)) {
                pending = createBehavior(behaviorClass)
            }
            if (pending != null) {
                pendingBehavior = pending
                if (pending.activate(force)) {
                    val current = overlayBehavior
                    if (pending !== current && current != null) {
                        current.cancel()
                    }
                    overlayBehavior = pending
                    pendingBehavior = null
                    return pending
                }
            }
        }
        return null
    }

    final override fun computeHorizontalScrollExtent(): Int {
        return scrollState.horizontalExtent
    }

    final override fun computeHorizontalScrollOffset(): Int {
        return scrollState.horizontalOffset
    }

    final override fun computeHorizontalScrollRange(): Int {
        return scrollState.horizontalRange
    }

    final override fun computeVerticalScrollExtent(): Int {
        return scrollState.verticalExtent
    }

    final override fun computeVerticalScrollOffset(): Int {
        return scrollState.verticalOffset
    }

    final override fun computeVerticalScrollRange(): Int {
        return scrollState.verticalRange
    }

    open fun quarterThreshold(): Float = 0.25f

    /**
     * Returns 3 when clicks are blocked. A nested list forwards the click to its parent list. A
     * view deeper inside an item is resolved by walking up to the ancestor that is a direct child
     * of a PowerList.
     */
    final override fun performItemLongClick(child: View): Int {
        if ((stateFlags and 1) != 0) {
            return 3
        }
        val p = parent
        if (p is PowerList) {
            return p.performItemLongClick(child)
        }
        val isDirectChild = child.parent is PowerList
        val tv = stateManager
        if (!isDirectChild) {
            // Walk up to the ancestor that is a direct child of a PowerList
            var candidate: View? = child
            while (true) {
                if (candidate != null) {
                    val candidateParent = candidate.parent
                    if (candidateParent is PowerList) {
                        break
                    }
                    if (candidateParent is View) {
                        candidate = candidateParent
                        continue
                    }
                }
                candidate = null
                break
            }
            if (candidate != null) {
                val ih = tv.findHolder(candidate)
                if (ih != null) {
                    // An intercepted long click returns 2. Otherwise the listener is notified and
                    // 1 is returned.
                    if (interceptItemLongClick(ih, child)) {
                        return 2
                    }
                    notifyItemBound(ih)
                    return 1
                }
            }
            return 1
        }
        val ih = tv.findHolder(child)
        if (ih != null) {
            notifyItemBound(ih)
            return 2
        }
        return 1
    }

    final override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val handled = super.dispatchKeyEvent(event)
        // Falls back to onKeyDown only for an unhandled ACTION_DOWN while a child has focus.
        if (!handled && focusedChild != null && event.action == 0) {
            return onKeyDown(event.keyCode, event)
        }
        return handled
    }

    final override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.action and MotionEvent.ACTION_MASK
        // On ACTION_DOWN, ACTION_UP or ACTION_CANCEL, the touch handler's pending state is
        // cancelled before dispatch.
        if (action == 0 || action == 1 || action == 3) {
            touchHandler.cancel(null, false)
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Moving down is always consumed, even on the last item, so focus does not leave the list.
     * Moving up is consumed only when a row exists above; first visible 5 scrolls to 4.
     */
    final override fun dispatchUnhandledMove(focused: View?, direction: Int): Boolean {
        val current = stateManager.currentElement()
        if (current !is LayoutState) return super.dispatchUnhandledMove(focused, direction)
        when (direction) {
            View.FOCUS_DOWN -> {
                if (current.attachState.lastVisible() < current.attachState.itemCount() - 1) {
                    scrollToItem(current.attachState.lastVisible() + 1)
                }
                return true
            }
            View.FOCUS_UP -> {
                val firstPos = current.attachState.firstVisible()
                if (firstPos > 0) {
                    scrollToItem(firstPos - 1)
                    return true
                }
            }
        }
        return super.dispatchUnhandledMove(focused, direction)
    }

    /**
     * After the platform draw, any edge glow that is still animating is drawn on top and asks for
     * another frame over just its own strip. "remaining" starts at 4 and drops by one for each
     * glow that drew this frame. It stays 4 only when no glow is still running, and only then is
     * updateWillNotDraw called so drawing can be switched off again. For example, top and left
     * both active gives 2, so drawing stays on.
     */
    final override fun draw(canvas: Canvas) {
        super.draw(canvas)

        var allFinished = false
        val eff = edgeEffects
        if (eff != null) {
            // Starts at 4 and drops by one for every glow still animating
            var remaining: Int
            val top = eff.topGlow
            if (top != null) {
                if (!top.isFinished()) {
                    val sc = canvas.save()
                    if (top.draw(canvas)) {
                        postInvalidateOnAnimation(0, 0, eff.width, top.getMaxHeight())
                        remaining = 3
                    } else {
                        remaining = 4
                    }
                    canvas.restoreToCount(sc)
                } else {
                    remaining = 4
                }
                val bottom = eff.bottomGlow
                if (bottom != null && !bottom.isFinished()) {
                    val sc = canvas.save()
                    // The canvas is turned so the bottom glow, drawn as if along the top edge,
                    // lands mirrored along the bottom edge.
                    canvas.translate(-eff.width.toFloat(), eff.height.toFloat())
                    canvas.rotate(180f, eff.width.toFloat(), 0f)
                    if (bottom.draw(canvas)) {
                        remaining--
                        postInvalidateOnAnimation(0, eff.height - bottom.getMaxHeight(), eff.width, eff.height)
                    }
                    canvas.restoreToCount(sc)
                }
            } else {
                remaining = 4
            }
            val left = eff.leftGlow
            if (left != null) {
                if (!left.isFinished()) {
                    val sc = canvas.save()
                    // The left and right glows get the same treatment with 270° and 90° turns,
                    // which is why their sizes are set with width and height swapped in onLayout.
                    canvas.rotate(270f)
                    canvas.translate(-eff.height.toFloat(), 0.0f)
                    if (left.draw(canvas)) {
                        remaining--
                        postInvalidateOnAnimation(0, 0, left.getMaxHeight(), eff.height)
                    }
                    canvas.restoreToCount(sc)
                }
                val right = eff.rightGlow
                if (right != null && !right.isFinished()) {
                    val sc = canvas.save()
                    canvas.rotate(90f)
                    canvas.translate(0f, -eff.width.toFloat())
                    if (right.draw(canvas)) {
                        remaining--
                        postInvalidateOnAnimation(eff.width - right.getMaxHeight(), 0, eff.width, eff.height)
                    }
                    canvas.restoreToCount(sc)
                }
            }
            if (remaining == 4) {
                allFinished = true
            }
        }

        if (allFinished) {
            updateWillNotDraw()
        }
    }

    /**
     * Scroll request 3 always expands. Any other non-zero request toggles the expanded state.
     */
    open fun syncScrollState() {
        val request = stateManager.scrollRequest
        val controller = scrollController
        if (request == 3) {
            controller.animateTo(true, false, false, 0f)
        } else if (request != 0) {
            controller.animateTo(!controller.expanded, false, false, 0f)
        }
        if (mode == 1) {
            selectionHelper.updateSelection(false)
        }
    }

    /**
     * Element flag 0x1000 starts nested scrolling on the vertical axis (2), otherwise on the
     * horizontal axis (1).
     */
    fun startNestedScrollForItem() {
        if (isNestedScrollingEnabled) {
            val last = stateManager.currentElement()
            if ((last.flags and 0x1000) != 0) {
                startNestedScroll(2)
                return
            }
            startNestedScroll(1)
        }
    }

    open fun canStartScroll(): Boolean {
        return true
    }

    fun clearStateFlags(flags: Int) {
        stateFlags = flags.inv() and stateFlags
    }

    /**
     * Navigation is allowed only with no state flags, in normal mode and with no fling running.
     * The navbar is refreshed only when this changes.
     */
    fun updateNavAllowed() {
        val allowed = stateFlags == 0 && mode == 0 && !flingController.running
        if (allowed != navAllowed) {
            navAllowed = allowed
            updateNavbarState()
        }
    }

    /**
     * Scroll state is updated only after the first layout, and only when a delegate draws
     * scrollbars or this view draws its own.
     */
    open fun updateItemLayout(item: ListElement, position: Int, count: Int, pressed: Boolean, x: Float, y: Float) {
        if (laidOut) {
            val delegate = listDelegate
            if (delegate != null && delegate.getScrollbarMode() != 0 || scrollBarsEnabled) {
                val attachState = item.attachState as LEAttachState
                if (item is ScrollRangeProvider) {
                    val first = attachState.firstIndex
                    val last = attachState.lastIndex
                    item.computeScroll(stateManager, position, first, last, count, scrollState)
                } else {
                    // By default the offset is the first visible index, the extent is the number
                    // of visible rows, and the range is the item count. First 10, last 19, count
                    // 200 gives offset 10, extent 10, range 200. When last is not above first, the
                    // extent is 1.
                    val first = attachState.firstIndex
                    val last = attachState.lastIndex
                    val state = scrollState
                    state.verticalOffset = first
                    state.verticalExtent = if (last > first) last - first + 1 else 1
                    state.verticalRange = count
                    state.horizontalOffset = 0
                    state.horizontalRange = 0
                    state.horizontalExtent = 0
                }
            }
            val flags = item.flags
            // Drawing is re-enabled when the element's flags have bit 2 set, or both 4 and 0x20
            // set (0x24 == 36), and edge glows exist.
            if (willNotDrawCached && edgeEffects != null && ((flags and 2) != 0 || (flags and 0x24) == 36)) {
                updateWillNotDraw()
            }
            awakenScrollBars()
            val fader = scrollbarFader
            // The posted flag keeps the fader from being queued more than once. It is cleared
            // again in resetState.
            if (fader != null && !fader.posted) {
                fader.posted = true
                (fader.target as PowerList).postDelayed(fader, 500L)
            }
        }
    }

    /**
     * Every child shares the single default params instance, whatever is requested.
     */
    final override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        Logger.log("PowerList", "")
        return PowerListLayoutParams.DEFAULT
    }

    final override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        Logger.log("PowerList", "")
        return PowerListLayoutParams.DEFAULT
    }

    final override fun generateLayoutParams(params: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        Logger.log("PowerList", "")
        return PowerListLayoutParams.DEFAULT
    }

    final override fun getAccessibilityClassName(): CharSequence {
        return "android.widget.ListView"
    }

    open fun getBooleanState(stateId: Int): Boolean {
        return if (stateId == R.id.state_list_selection_mode) {
            if (mode != 1) return false
            if (selectionHelper.suspended) return false
            true
        } else if (stateId == R.id.state_list_all_selected) {
            if (selectionHelper.selection == null) return false
            if (selectionHelper.selectionCount != selectionHelper.selectableCount) return false
            true
        } else if (stateId == R.id.state_list_range_avail) {
            selectionHelper.selectionCount >= 2
        } else if (stateId == R.id.state_list_something_selected) {
            if (selectionHelper.selectionCount <= 0) return false
            true
        } else if (stateId == R.id.state_list_one_item_selected) {
            selectionHelper.selectionCount == 1
        } else if (stateId == R.id.state_list_empty) {
            emptyState
        } else if (stateId == R.id.state_list_nav_allowed) {
            navAllowed
        } else {
            false
        }
    }

    open fun getFloatState(stateId: Int): Float = 0f

    open fun getIntState(stateId: Int): Int {
        return if (stateId == R.id.state_list_item_count) {
            stateManager.itemCount()
        } else if (stateId == R.id.state_list_selectable_item_count) {
            selectionHelper.selectableCount
        } else if (stateId == R.id.state_list_selection_count) {
            selectionHelper.selectionCount
        } else if (stateId == R.id.state_list_may_be_selectable_item_count) {
            selectionHelper.mayBeSelectableCount
        } else {
            0
        }
    }

    fun getLongState(stateId: Int): Long = 0L

    open fun getObjectState(stateId: Int): Any? = null

    open fun getStateBusId(): Int = id

    open fun getStringState(stateId: Int): String? = null

    open fun onStateReset() {

    }

    final override fun isScrollAllowed(): Boolean {
        return (stateFlags and 2) == 0
    }

    final override fun hasOverlappingRendering(): Boolean {
        return false
    }

    open fun enterSelectionMode(flag: Boolean) {
        setTouchMode(1)
    }

    /**
     * Drawing is needed only for a running glow, or for scrollbars this view draws itself. With a
     * delegate present, or with scrollbars off and no glow, the view is marked willNotDraw.
     */
    fun updateWillNotDraw() {
        var shouldNotDraw = false

        // A still animating edge glow keeps drawing enabled
        var glowing = false
        val eff = edgeEffects
        if (eff != null) {
            val left = eff.leftGlow
            val top = eff.topGlow
            val bottom = eff.bottomGlow
            val right = eff.rightGlow
            glowing = eff.color != 0 && (top != null && !top.isFinished() || bottom != null && !bottom.isFinished()
                    || left != null && !left.isFinished() || right != null && !right.isFinished())
        }

        if (!glowing) {
            if (listDelegate != null || !scrollBarsEnabled) {
                shouldNotDraw = true
            }
        }

        if (shouldNotDraw != willNotDrawCached) {
            // The willNotDraw flag change can request a layout. The suspend count turns that
            // request into a no-op, so toggling drawing never causes a relayout.
            beginLayoutSuspend()
            setWillNotDraw(shouldNotDraw)
            endLayoutSuspend()
        }
    }

    override fun onTouchMoved(x: Float, y: Float) {

    }

    open fun onElementChanged(item: ListElement, other: ListElement, position: Int, forward: Boolean) {

    }

    /**
     * Skipped while the fling controller is locked or flag 0x10 is set.
     */
    fun clearEdgeEffects() {
        if (!flingController.locked && (stateFlags and 0x10) == 0) {
            beginLayoutSuspend()
            val tv = stateManager
            tv.list.getChildCount()

            SlotUtils.recycleViews(tv.currentSlot)
            val curItem = tv.currentSlot.element as ListElement?
            if (curItem != null) {
                val holders = curItem.holders()
                if (holders != null) ItemArrays.resetAll(holders)
            }

            SlotUtils.recycleViews(tv.previousSlot)
            val prevItem = tv.previousSlot.element as ListElement?
            if (prevItem != null) {
                val holders = prevItem.holders()
                if (holders != null) ItemArrays.resetAll(holders)
            }

            endLayoutSuspend()
        }
    }

    open fun onDataChanged(observer: ListDataObserver, changed: Boolean) {
        invalidate()
    }

    open fun onRefresh() {

    }

    open fun onEmptyChanged(count: Int, empty: Boolean) {

    }

    /**
     * Null insets mean no point is ever outside. With width 1080 and a right inset of 40, any x
     * above 1040 is outside.
     */
    final override fun isOutsideOverscrollInsets(x: Int, y: Int): Boolean {
        val insets = overscrollInsets
        return insets != null && (x < insets.left || y < insets.top || x > width - insets.right || y > height - insets.bottom)
    }

    /**
     * A temporary detach, such as during a parent's view recycling, keeps all list state. Only a
     * real detach unbinds the root, delegate and indexer.
     */
    override fun onDetachedFromWindow() {
        if (!temporarilyDetached) {
            laidOut = false
            rootBound = false
            setListDelegate(null)
            listDelegate?.setIndexer(null)
            val oldIndexer = indexer
            if (oldIndexer != null) {
                (oldIndexer as ListIndexerPopupView).powerList = null
            }
            indexer = null
            resetState()
        }
        super.onDetachedFromWindow()
    }

    final override fun onDraw(canvas: Canvas) {}

    final override fun onDrawForeground(canvas: Canvas) {
        if (listDelegate == null) {
            onDrawScrollBars(canvas)
        }
    }

    final override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        temporarilyDetached = false
    }

    final override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        touchHandler.onGenericMotion(event)
        return false
    }

    final override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)

        // Before API 23 the class name is set on the event directly.
        if (Build.VERSION.SDK_INT < 23) {
            event.setClassName("android.widget.ListView")
        }
        event.setScrollable(true)
        // For scroll events, the from-index is the first visible item and the to-index is the
        // element's position.
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            val tv = stateManager
            val current = tv.currentElement()
            event.setItemCount(tv.itemCount())
            event.setFromIndex(current.attachState.firstVisible())
            event.setToIndex(current.attachState.position)
        }
    }

    final override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        val sdk = Build.VERSION.SDK_INT
        if (sdk < 23) {
            info.setClassName("android.widget.ListView")
        }
        // The scrollbar fader is first created here. Until then updateItemLayout has nothing to
        // post.
        if (scrollbarFader == null) {
            scrollbarFader = ScrollHideRunnable(this)
        }
        info.setScrollable(true)
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
        if (sdk >= 23) {
            info.addAction(AccessibilityCompat.getScrollToPositionAction())
        }
        // Reported as a single-column collection with one row per item.
        info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(stateManager.itemCount(), 1, false, AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_NONE))
    }

    /**
     * 0 and 1 decide interception. Any other result defers to ViewGroup.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return when (touchHandler.onIntercept(event)) {
            0 -> false
            1 -> true
            else -> super.onInterceptTouchEvent(event)
        }
    }

    /**
     * The root is bound lazily on the first layout while attached, because the indexer and
     * delegate views are found by id in the whole hierarchy.
     */
    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (!this.rootBound) {
            if (!isAttachedToWindow) {
                return
            }
            val rootView = getRootView()
            if (rootView != null) {
                bindToRoot(rootView)
            }
        }

        if (visibility == View.GONE) {
            return
        }

        // With unchanged bounds, a real relayout still happens on the first layout, after a size
        // change, or while a layout is in progress or requested. Otherwise the pass is skipped.
        var realLayout = changed
        if (!changed) {
            realLayout = true
            if (laidOut) {
                if (!sizeChanged) {
                    if (!isInLayout && !isLayoutRequested) {
                        realLayout = false
                    } else {
                        realLayout = true
                    }
                }
            }
        }

        laidOut = true
        if (realLayout) {
            val tv = stateManager
            // The relayout arguments depend on whether a scroll request is pending.
            if (tv.scrollRequest == 0) {
                tv.relayout(true, true)
            } else {
                tv.relayout(false, false)
            }
        }

        if (realLayout) {
            val edgeEff = this.edgeEffects
            if (edgeEff != null) {
                val w = getWidth()
                val h = getHeight()

                edgeEff.width = w
                edgeEff.height = h

                val topGlow = edgeEff.topGlow
                val bottomGlow = edgeEff.bottomGlow

                // Vertical glows are sized from 0.75 of the view and horizontal ones from 0.5.
                // Each pair is sized only when both of its glows exist.
                if (topGlow != null && bottomGlow != null) {
                    topGlow.setSize(0.75f, w, h)
                    bottomGlow.setSize(0.75f, w, h)
                }

                val leftGlow = edgeEff.leftGlow
                val rightGlow = edgeEff.rightGlow

                if (leftGlow != null && rightGlow != null) {
                    leftGlow.setSize(0.5f, h, w)
                    rightGlow.setSize(0.5f, h, w)
                }
            }
        }

        // sizeChanged is set in onSizeChanged and consumed here, even when the view is GONE or the
        // pass is skipped.
        sizeChanged = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        sizeChanged = true
        super.onSizeChanged(w, h, oldw, oldh)
    }

    final override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        temporarilyDetached = true
    }

    final override fun onTouchEvent(event: MotionEvent): Boolean {
        return touchHandler.onTouch(event)
    }

    final override fun onEdgeAbsorb(velocity: Float, direction: Int, flags: Int) {
        val edgeEff = this.edgeEffects
        if (edgeEff == null) return
        if (overScrollMode == View.OVER_SCROLL_NEVER) return

        // Flag 0x1000 marks the vertical axis. A positive direction feeds the top or left glow, a
        // negative one the bottom or right glow, and zero returns without an invalidate. The
        // velocity is scaled down by five, so 3000 becomes 600.
        if ((flags and 0x1000) != 0) {
            edgeEff.ensureVerticalGlows()
            if (direction > 0) {
                val effect = edgeEff.topGlow ?: return
                effect.onAbsorb(velocity.toInt() / 5)
            } else if (direction < 0) {
                val effect = edgeEff.bottomGlow ?: return
                effect.onAbsorb(velocity.toInt() / 5)
            } else return
        } else {
            edgeEff.ensureHorizontalGlows()
            if (direction > 0) {
                val effect = edgeEff.leftGlow ?: return
                effect.onAbsorb(velocity.toInt() / 5)
            } else if (direction < 0) {
                val effect = edgeEff.rightGlow ?: return
                effect.onAbsorb(velocity.toInt() / 5)
            } else return
        }
        postInvalidateOnAnimation()
    }

    override fun onTouchStarted(x: Float, y: Float, flag: Boolean) {}

    open fun exitSelectionMode(flag: Boolean) {
        setTouchMode(0)
        stateManager.resetSelection(true)
        updateNavAllowed()
        setScrollerActive(true)
    }

    override fun onTouchHeld(x: Float, y: Float, flag: Boolean): Boolean {
        return false
    }

    open fun onSelectionUpdate(flag: Boolean) {

    }

    final override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)

        val notLayoutState = stateManager.currentElement() !is LayoutState

        if (focused.isFocused && focused is FocusableItem && isEnabled && isShown && AUtils.isViewShown(focused, notLayoutState)) {
            scrollToItem(focused.getPosition())
        }
    }

    /**
     * All layout requests are dropped while layoutSuspendCount is above zero. Every
     * beginLayoutSuspend must be matched by an endLayoutSuspend, or layout stays blocked.
     */
    final override fun requestLayout() {
        if (layoutSuspendCount == 0) {
            super.requestLayout()
        }
    }

    open fun interceptItemClick(ih: ItemHolder, pressed: View): Boolean {
        val listener = itemListener
        return listener != null && listener.interceptClick(ih, pressed)
    }

    final override fun setHorizontalScrollBarEnabled(enabled: Boolean) {
        val delegate = listDelegate
        if (delegate != null) {
            delegate.setHorizontalScrollBarEnabled(enabled)
            return
        }
        scrollBarsEnabled = enabled || isVerticalScrollBarEnabled
        super.setHorizontalScrollBarEnabled(enabled)
        updateWillNotDraw()
    }

    /**
     * This can run while the platform View constructor is still executing, before this class's
     * properties are initialised. The catch keeps a failure there from aborting construction.
     */
    final override fun setOverScrollMode(newMode: Int) {
        try {
            if (Build.VERSION.SDK_INT > 23 && newMode == overScrollMode) {
                return
            }

            // OVER_SCROLL_NEVER drops the glows entirely. A later mode change does not recreate
            // them.
            if (newMode == View.OVER_SCROLL_NEVER) {
                edgeEffects = null
            }

            updateWillNotDraw()
            super.setOverScrollMode(newMode)
        } catch (t: Throwable) {
            Log.e("PowerList", "", t)
        }
    }

    final override fun setVerticalScrollBarEnabled(enabled: Boolean) {
        val delegate = listDelegate
        if (delegate != null) {
            delegate.setVerticalScrollBarEnabled(enabled)
            return
        }
        scrollBarsEnabled = enabled || isHorizontalScrollBarEnabled
        super.setVerticalScrollBarEnabled(enabled)
        updateWillNotDraw()
    }

    final override fun setWillNotDraw(willNotDraw: Boolean) {
        willNotDrawCached = willNotDraw
        super.setWillNotDraw(willNotDraw)
    }

    /**
     * Children's pressed state is delayed, since a touch may become a scroll.
     */
    final override fun shouldDelayChildPressedState(): Boolean {
        return true
    }

    final override fun getTouchScroller(): TouchScrollHost? {
        val handler = touchHandler
        if (handler is TouchStateSupport) {
            return handler.scroller
        }
        return null
    }

    open fun interceptItemLongClick(ih: ItemHolder, pressed: View): Boolean {
        val listener = itemListener
        return listener != null && listener.interceptLongClick(ih, pressed)
    }

    /**
     * The same resolution as performItemLongClick. The parent list is notified, but its result is
     * not returned, and handling continues here.
     */
    override fun performItemClick(child: View): Int {
        if ((stateFlags and 1) != 0) {
            return 3
        }
        val p = parent
        if (p is PowerList) {
            p.performItemClick(child)
        }
        val isDirectChild = child.parent is PowerList
        val tv = stateManager
        if (!isDirectChild) {
            // Walk up to the ancestor that is a direct child of a PowerList
            var candidate: View? = child
            while (true) {
                if (candidate != null) {
                    val candidateParent = candidate.parent
                    if (candidateParent is PowerList) {
                        break
                    }
                    if (candidateParent is View) {
                        candidate = candidateParent
                        continue
                    }
                }
                candidate = null
                break
            }
            if (candidate != null) {
                val ih = tv.findHolder(candidate)
                if (ih != null) {
                    if (interceptItemClick(ih, child)) {
                        return 2
                    }
                    dispatchItemClick(ih)
                    return 1
                }
            }
            return 1
        }
        val ih = tv.findHolder(child)
        if (ih != null) {
            dispatchItemClick(ih)
            return 2
        }
        return 1
    }

    final override fun isOutsideScrollInsets(x: Int, y: Int): Boolean {
        val insets = scrollInsets
        return insets != null && (x < insets.left || y < insets.top || x > width - insets.right || y > height - insets.bottom)
    }

    final override fun tapAt(x: Float, y: Float, flags: Int) {
        val consume = (flags and 1) != 0
        val state = stateFlags
        // Same gate as pressAt. Flag 2 in "flags" forces the press even when the hit test misses.
        // Pending state is applied between the press and the layout update, so the update sees the
        // result of the press.
        if (((state and 4) == 0 && !consume) || (state and 8) == 0) {
            beginLayoutSuspend()
            val tv = stateManager
            val current = tv.currentElement()
            val consumed = current.hitTest(x, y) || (flags and 2) != 0
            val attachState = current.attachState as LEAttachState
            val count = attachState.range.count
            if (consumed) {
                current.press(attachState.position, attachState.firstIndex, attachState.lastIndex, count, tv)
            }
            tv.applyPendingState()
            if (consumed) {
                tv.list.updateItemLayout(current, attachState.position, count, consume, x, y)
            }
            endLayoutSuspend()
        }
    }

    open fun dispatchItemClick(ih: ItemHolder) {
        itemListener?.onItemClick(ih)
    }

    final override fun itemCountFor(entry: ListEntry): Int {
        return if (entry is ListElement) entry.attachState.itemCount() else stateManager.itemCount()
    }

    final override fun getScrollRange(): Int {
        val tv = stateManager
        val curItem = tv.currentSlot.element as ListElement?
        if (curItem is Scrollable) return curItem.getScrollRange()
        val prevItem = tv.previousSlot.element as ListElement?
        if (prevItem is Scrollable) return prevItem.getScrollRange()
        return 0
    }

    /**
     * The position is captured before the move, and the layout update uses it. syncFastLayout runs
     * only after the suspension has ended.
     */
    override fun moveToItem(target: Int) {
        if ((stateFlags and 0xc) == 0) {
            val tv = stateManager
            val current = tv.currentElement()
            val state = current.attachState
            if (current.canScroll()) {
                val position = state.position
                beginLayoutSuspend()
                val count = state.itemCount()
                val moved = if (current is PositionMover) {
                    current.scrollTo(target, count, tv)
                } else if (current is Dragger) {
                    current.dragTo(target, count, tv)
                } else {
                    false
                }
                if (moved) {
                    tv.requestRelayout(false, true)
                }
                updateItemLayout(current, position, count, false, 0f, 0f)
                endLayoutSuspend()
                syncFastLayout(0, false)
            }
        }
    }

    final override fun onEdgePull(direction: Int, flags: Int, touchX: Float, touchY: Float, distance: Float) {
        val edgeEff = this.edgeEffects
        if (edgeEff == null) return
        if (overScrollMode == View.OVER_SCROLL_NEVER) return

        val viewX = getX()
        val viewY = getY()

        // Pull is normalised to the view size, so 50px on a 1000px-high view gives 0.05. The touch
        // position is taken relative to this view. For the bottom and left glows it is mirrored
        // with 1 - x, because those glows are drawn rotated: x 300 of 1200 gives 0.25 at the top
        // and 0.75 at the bottom.
        if ((flags and 0x1000) != 0) {
            edgeEff.ensureVerticalGlows()
            val relX = touchX - viewX
            if (direction > 0) {
                val effect = edgeEff.topGlow ?: return
                effect.onPull(distance / edgeEff.height, relX / edgeEff.width)
            } else if (direction < 0) {
                val effect = edgeEff.bottomGlow ?: return
                effect.onPull(-distance / edgeEff.height, 1f - relX / edgeEff.width)
            } else return
        } else {
            edgeEff.ensureHorizontalGlows()
            val relY = touchY - viewY
            if (direction > 0) {
                val effect = edgeEff.leftGlow ?: return
                effect.onPull(distance / edgeEff.width, 1f - relY / edgeEff.height)
            } else if (direction < 0) {
                val effect = edgeEff.rightGlow ?: return
                effect.onPull(-distance / edgeEff.width, relY / edgeEff.height)
            } else return
        }
        postInvalidateOnAnimation()
    }

    /**
     * This returns the list to its default touch handler, behaviors, scroll controller, slots and
     * layout. The previous slot is detached first. The current slot is detached only if it holds a
     * different element, so a shared element is never detached twice.
     */
    fun resetState() {
        val hideRunnable = scrollbarFader
        if (hideRunnable != null) {
            val list = hideRunnable.target as PowerList
            list.removeCallbacks(hideRunnable)
            hideRunnable.posted = false
        }

        touchHandler.reset()
        touchHandler = ListDefaults.DEFAULT_TOUCH_HANDLER
        pendingBehavior = null
        overlayBehavior?.cancel()
        overlayBehavior = null

        val controller = scrollController
        if (controller.active) {
            controller.stop(false, false, false, false, 0f, 0f)
        }
        controller.target = null
        controller.active = false
        controller.expanded = false

        val tv = stateManager
        tv.setPhase(0)

        val prevSlot = tv.previousSlot
        val prevItem = prevSlot.element as ListElement?
        if (prevItem != null) {
            tv.detachSlot(prevSlot, false)
            tv.previousSlot.element = null
        }

        val curSlot = tv.currentSlot
        val curItem = curSlot.element as ListElement?
        if (curItem != null && curItem !== prevItem) {
            tv.detachSlot(curSlot, false)
        }

        // A listener shared by both slots is released only once. The current slot then gets the
        // default listener before the default layout is applied.
        val prevListener = tv.previousSlot.listener as ItemListener?
        prevListener?.release()
        tv.previousSlot.setListener(null)

        val curListener = tv.currentSlot.listener as ItemListener?
        if (curListener != null && curListener !== prevListener) {
            curListener.release()
        }
        tv.currentSlot.setListener(tv.defaultListener)
        tv.applyLayout(tv.defaultLayout, true)
    }

    final override fun performTap(x: Float, y: Float, consume: Boolean) {
        tapAt(x, y, if (consume) 1 else 0)
    }

    final override fun stopListAnimation() {
        animator?.stop()
    }

    /**
     * Ignored before the first layout and while a touch is in progress (touchState != 0).
     */
    final override fun setScrollerActive(active: Boolean) {
        if (laidOut) {
            val handler = touchHandler
            if (handler is TouchStateSupport) {
                if (handler.touchState != 0) return
                (touchHandler as TouchStateSupport).scroller.setActive(active)
            }
        }
    }

    final override fun finishEdgeGlows() {
        val eff = edgeEffects
        if (eff != null) {
            eff.topGlow?.onRelease()
            eff.bottomGlow?.onRelease()
            eff.leftGlow?.onRelease()
            eff.rightGlow?.onRelease()
        }
    }

    /**
     * Only views whose parent is another PowerList can be moved in. Any other parent throws.
     */
    fun attachChildView(view: View, index: Int) {
        if (view.parent !== this) {
            val group = view.parent as? ViewGroup
            if (group != null && group !is PowerList) {
                throw RuntimeException("oldParent=$group")
            }
            if (group !== this) {
                if (group != null) {
                    val list = group as PowerList
                    list.removeViewInLayout(view)
                    list.invalidate()
                }
                // An index at or beyond the child count appends the view.
                addViewInLayout(view, if (index >= childCount) -1 else index, PowerListLayoutParams.DEFAULT)
                return
            }
        } else if (index != -1) {
            if (view.parent !== this) {
                throw RuntimeException("view.getParent()=" + view.parent + " this=" + this)
            }

            val params = view.layoutParams as PowerListLayoutParams
            // An existing child is reordered by detaching it and reattaching it, not by removing
            // it. The temporary-detach calls keep the child's state across the move. The target
            // index is clamped to [-1, childCount].
            view.dispatchStartTemporaryDetach()
            detachViewFromParent(view)
            val count = childCount
            var target = index
            if (target < -1) {
                target = -1
            } else if (target > count) {
                target = count
            }

            attachViewToParent(view, target, params)
            ViewUtils.onReattached(view)
        }
    }

    override fun acceptsTouch(event: MotionEvent): Boolean = true

    final override fun getElementFlags(): Int {
        val tv = stateManager
        val curItem = tv.currentSlot.element as ListElement?
        if (curItem != null) {
            return curItem.flags
        }
        val prevItem = tv.previousSlot.element as ListElement?
        if (prevItem != null) {
            return prevItem.flags
        }
        return 0
    }
}
