/*
 * Hosts the player's paged list view on top of BaseListWidget and passes most page logic to a
 * ListController that it creates and owns. Attaching to the window wires the controller to this
 * widget's host, buses and screen state, and may start a load. Detaching unsubscribes the
 * controller, clears its pending and reload state, releases every page and nulls the current, next
 * and playing pages. createTransition picks a target page, calls beginTransition on the controller
 * and returns that page's request; onTransitionStateChanged and resetTransitionState then focus
 * the page, restore saved page state and clean up. The fling callbacks share one FlingState
 * between start, move and end, and state queries and bus messages not handled here go to
 * BaseListWidget.
 */
package com.lanvobex.audioplayer.list

import common.AppPrefKeys
import common.AttachListener
import common.BaseListWidget
import common.ByteReader
import common.ConfigBuffer
import common.DeletableItem
import common.DeletableTrack
import common.ExcludedItemState
import common.FeatureFlags
import common.FlingState
import common.HeaderPage
import common.ItemHolder
import common.ItemLayoutState
import common.ListContract
import common.ListController
import common.ListItemState
import common.ListWidgetHandler
import common.MediaSessionHandle
import common.Page
import common.PageItemViewClickSupport
import common.PageItemViewLongClickSupport
import common.PageMover
import common.ProtectedTag
import common.ScrollableItemState
import common.SearchablePage
import common.SubPage
import common.ToastMessage
import common.TransitionRequest
import common.TransitionState

import android.content.Context
import android.graphics.PointF
import android.net.Uri
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.list.ListScrollHandler
import com.lanvobex.widget.list.ListTouchHandler
import com.lanvobex.widget.list.PowerListHeaderToItemTransitionBase
import com.lanvobex.widget.list.PowerListSharedItemTransition
import com.lanvobex.widget.list.TransType.TransTypeNavigationBase
import com.lanvobex.widget.list.TransType.TransTypeSharedItem
import com.lanvobex.widget.list.TransType.TransTypeZoomBase
import com.lanvobex.widget.list.TransType.TransTypeZoomIn
import com.lanvobex.widget.list.TransType.TransTypeZoomWithTargetZoom

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * Each ListWidget builds exactly one ListController, passing itself as the second argument. The
 * window attach and detach methods below wire and unwire that controller, so its buses and pages
 * follow the view's time in the window.
 */
class ListWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : BaseListWidget(context, attrs, defStyleAttr, defStyleRes), ListContract {
    /**
     * Set by onFlingStart only when the scroller accepts a fling, then read by onFlingMove and
     * onFlingEnd. first holds the MediaSessionHandle, second the PointF of the last position, and
     * flag the down direction passed to onFlingStart.
     */
    @JvmField
    var flingState: FlingState? = null

    /**
     * Handle reused across flings: onFlingStart creates it when it is null, and onFlingEnd sets it
     * back to null, so the first fling after an end gets a new handle.
     */
    @JvmField
    var flingScroller: MediaSessionHandle? = null

    @JvmField
    val listController = ListController(context, this)

    init {
        // With the limitClickBehavior flag on, click behavior 2 is turned into 3 once at
        // construction; any other value is kept.
        if (FeatureFlags.limitClickBehavior.value && clickBehavior == 2) {
            clickBehavior = 3
        }
    }

    /**
     * Restores the saved state of pages left in the transition state.
     */
    final override fun resetTransitionState() {
        // The base class resets its own transition state first; the pages are restored after that.
        super<BaseListWidget>.resetTransitionState()

        run {
            val pages = listController.pages
            // Only the first count slots of the backing array are read, and null slots are
            // skipped.
            val elements = pages.elements as Array<Page?>
            val size = pages.count
            for (i in 0 until size) {
                val page = elements[i] ?: continue

                // A page is restored only when its state is 3 and it holds a saved tempState.
                // tempState is then set to null, so a second reset does not restore it again.
                if (page.state == 3) {
                    val tmpState = page.tempState
                    if (tmpState != null) {
                        page.restoreState(tmpState)
                        page.tempState = null
                    }
                }
            }
        }

        // Cleanup runs here only when no next page is set. The opposite case is handled in
        // onTransitionStateChanged, which cleans up when nextPage is still non-null.
        if (listController.nextPage == null) {
            listController.cleanupTransition()
        }

        // Recomputes visibility after the page set has changed, which may fire onShown or onHidden
        // on the attach listener.
        updateAttachedState()
    }

    final override fun onTransitionStateChanged(newState: TransitionState, currentChanged: Boolean, reversed: Boolean, finishTransition: Boolean) {
        // The transition state is posted at most once per pendingPos value. pendingPos is reset to
        // -1 before the post, so later calls skip this block until pendingPos is set again.
        if (pendingPos != -1) {
            pendingPos = -1
            // Flags: 1 - finished, 2 - reversed, 4 - current changed
            var flags = if (finishTransition) 1 else 0
            if (reversed) {
                flags = flags or 2
            }
            if (currentChanged) {
                flags = flags or 4
            }
            // Example: a finished, reversed transition without a current-page change posts flags 1
            // | 2 = 3, and all three conditions together give 7. arg1 is always -1.
            postBus.post(R.id.state_list_transition, -1, flags, newState)
        }

        val pageController = listController.currentPage
        // The current page after the change is focused only when the transition finished, whether
        // or not it was reversed.
        if (finishTransition && pageController != null) {
            listController.focusPage(pageController, true)
        }

        // Cleanup runs when a next page is still set, which is the case resetTransitionState
        // leaves out.
        if (listController.nextPage != null) {
            listController.cleanupTransition()
        }
    }

    final override fun createHandler(handlerClass: Class<*>): ListWidgetHandler? {
        // isAssignableFrom is called on the requested class, so a request for ListTouchHandler or
        // any supertype of it returns a ListTouchHandler. The touch check runs first, so a
        // supertype shared by both handlers resolves to the touch handler.
        if (handlerClass.isAssignableFrom(ListTouchHandler::class.java)) {
            return ListTouchHandler(this)
        } else if (handlerClass.isAssignableFrom(ListScrollHandler::class.java)) {
            return ListScrollHandler(this)
        }
        // Any other handler class is created by the base class, and the result may be null.
        return super<BaseListWidget>.createHandler(handlerClass)
    }

    override fun onFlingEnd(velX: Float, velY: Float, interrupted: Boolean) {
        val fs = this.flingState
        if (fs != null) {
            // In this class only onFlingStart sets flingState, and it always stores a
            // MediaSessionHandle in first.
            val ms = fs.first as MediaSessionHandle

            // An interrupted fling ends with at least a minimum speed in its direction. A
            // non-interrupted end flings with zero velocity on both axes.
            if (interrupted) {
                val mult = if (fs.flag) -1f else 1f

                // The minimum is 501 times the display density, made negative when flag is set.
                // Example: at density 2 with flag false the floor is 1002, so velX 300 becomes
                // 1002 and velX 1500 stays 1500. With flag true the floor is -1002, and min keeps
                // the more negative value.
                var kScaledSpeed = mult * 501.0f * metrics.density
                if (kScaledSpeed > 0) {
                    kScaledSpeed = max(kScaledSpeed, velX)
                } else {
                    kScaledSpeed = min(kScaledSpeed, velX)
                }

                ms.fling(kScaledSpeed, velY)
            } else {
                ms.fling(0f, 0f)
            }
        }
        // flingScroller is dropped after every end, even when no flingState was set, so the next
        // onFlingStart builds a new handle.
        this.flingScroller = null
    }

    override fun onFlingStart(velX: Float, velY: Float, down: Boolean): Boolean {
        // A fling starts only when the widget is attached, shown and interactive and no modal GUI
        // is up. Otherwise the method returns false and creates nothing.
        if (isAttachedToWindow && isShown && this.interactive) {
            val m = this.stateBus
            if (!m.getBooleanState(R.id.state_gui_is_modal_now)) {
                val scroll = PointF()
                scroll.set(velX, velY)

                var ms: MediaSessionHandle? = this.flingScroller
                if (ms == null) {
                    ms = MediaSessionHandle(this)
                    this.flingScroller = ms
                }
                // The point starts at the velocity values, and onFlingMove later overwrites it
                // with positions. down is passed as -1 and up as 1. Only an accepted start stores
                // a FlingState and returns true; after a rejected start the handle stays cached in
                // flingScroller.
                if (ms.start(velX, velY, velX, velY, scroll, if (down) -1 else 1, 0f)) {
                    val fs = FlingState()
                    fs.first = ms
                    fs.second = scroll
                    fs.flag = down

                    this.flingState = fs
                    return true
                }
            }
        }

        return false
    }

    override fun onFlingMove(x: Float, y: Float) {
        val fs = this.flingState
        if (fs != null) {
            // The new position is passed together with the previous point, which is then
            // overwritten, so the next move sees this position as the previous one.
            val point = fs.second as PointF
            (fs.first as MediaSessionHandle).move(x, y, x, y, point)
            point.set(x, y)
        }
    }

    override fun onOverscroll(overscrollMode: Int, top: Boolean): Boolean {
        var pos = this.focusedPosition()
        var allowZoomToParent = true
        val listController = this.listController
        // At the top, mode 0 plays the focused position. With categoryOverscroll on, modes 1 and
        // -1 play the next or previous category and block the zoom to parent.
        if (top) {
            if (overscrollMode == 0) {
                val contextBus = listController.cmdBus

                contextBus.sendFrom(listController, R.id.cmd_player_play_pos, pos, 0, null)
            } else if (listController.categoryOverscroll) {
                if (overscrollMode == 1) {
                    // play next category
                    listController.cmdBus.sendFrom(listController, R.id.cmd_player_play_next_category, 0, 0, null)
                    allowZoomToParent = false
                } else if (overscrollMode == -1) {
                    // play prev category
                    listController.cmdBus.sendFrom(listController, R.id.cmd_player_play_prev_category, 0, 0, null)
                    allowZoomToParent = false
                }
            }
        }

        // The base handler is called in every case. The result is true only when the base returns
        // true and no category command was sent.
        if (super<BaseListWidget>.onOverscroll(overscrollMode, top) && allowZoomToParent) {
            return true
        }
        return false
    }

    /**
     * The listener gets the list state of the page that owns the changed itemState, matched by
     * identity and checking the current page before the next one. A state owned by neither page
     * reports 0. State 2 also pushes the controller's menuState as the menu target before
     * setState.
     */
    override fun onItemStateChanged(itemState: ListItemState) {
        val listener = this.listener
        if (listener != null) {
            val page = listController.currentPage
            var accState = 0
            if (page != null && page.itemState === itemState) {
                accState = page.listState()
            } else {
                val nextPage = listController.nextPage
                if (nextPage != null && nextPage.itemState === itemState) {
                    accState = nextPage.listState()
                }
            }

            if (accState == 2) {
                listener.setMenuTarget(listController.menuState)
            }
            listener.setState(accState)
        }
    }

    override fun createTransition(orient: Class<*>, startState: TransitionState, coords: IntArray): TransitionRequest? {
        val listController = this.listController
        // Every branch needs a current page and no transition in flight (nextPage is null). A null
        // return means no transition was begun.
        if (listController.nextPage == null) {
            val currentPage = listController.currentPage

            if (currentPage != null) {
                // The shared move-up transition is matched by exact class. It also needs a current
                // page that supports long click and a non-zero sharedMoveUpMode, and the page from
                // findTargetPage must match the shared item at coords and allow a transition.
                if (PowerListSharedItemTransition.PowerListSharedMoveUpItemTransition::class.java == orient) {
                    val adapter = listController.currentPage
                    if (adapter is PageItemViewLongClickSupport
                        && FeatureFlags.sharedMoveUpMode.value != 0
                    ) {
                        val page = listController.findTargetPage(false, true, true)

                        if (page != null && ListController.matchSharedItem(adapter, page, true, coords) && page.canTransition()) {
                            listController.beginTransition(page)
                            return page.transitionRequest()
                        }
                    }
                } else if (TransTypeSharedItem::class.java.isAssignableFrom(orient)) {
                    var page: Page?
                    val target: Page?
                    val adapter = listController.currentPage

                    val found: PageItemViewLongClickSupport
                    val isForward: Boolean
                    // A header page goes back to an item of its parent page: isForward is false,
                    // the parent transitions and the header is the target. A long-click page goes
                    // forward to the page at its item's target uri, which is both the target and
                    // the page that transitions. Any other current page gives no transition.
                    if (adapter is HeaderPage) {
                        // Header item -> item of the parent page
                        isForward = false
                        page = listController.findParentPage(false, true, true)
                        if (page !is PageItemViewLongClickSupport) {
                            return null
                        }
                        found = page

                        if (!ListController.matchSharedItem(found, adapter, false, coords)) {
                            return null
                        }
                        target = adapter
                    } else if (adapter is PageItemViewLongClickSupport) {
                        // List item -> page of the item
                        isForward = true

                        found = adapter
                        val uri = found.targetUri(Int.MIN_VALUE)
                        // null and Uri.EMPTY, the latter compared by identity, both mean the item
                        // has no page to open.
                        if (uri == null || uri === Uri.EMPTY) {
                            return null
                        }
                        target = listController.pageForUri(uri, false, false, -1, true)
                        page = target
                    } else {
                        return null
                    }

                    // The transition is begun on the controller before the current page is asked
                    // to move the item.
                    if (page != null && target != null && ListController.matchSharedItem(found, target, isForward, coords) && page.canTransition()) {
                        listController.beginTransition(page)

                        val pos = coords[0]
                        // The move happens only when neither coords[0] nor coords[1] is -1, and
                        // coords[0] is the position passed to moveItem.
                        if (pos != -1 && coords[1] != -1) {
                            (adapter as PageMover).moveItem(page, pos)
                        }

                        return page.transitionRequest()
                    }
                } else if (TransTypeZoomBase::class.java.isAssignableFrom(orient)) {
                    // Int.MIN_VALUE means no zoom, both for the page's zoom and for the target
                    // zoom.
                    if (currentPage.canTransition()) {
                        val zoom = currentPage.zoom
                        if (zoom != Int.MIN_VALUE) {
                            var targetZoom: Int
                            var zoomComputed = false
                            // A start state that carries a target zoom is used as it is. Otherwise
                            // the page computes the next zoom in or out from its current zoom, and
                            // zoomComputed is passed to zoomedPage as true.
                            if (startState is TransTypeZoomWithTargetZoom) {
                                targetZoom = startState.targetZoom()
                            } else {
                                if (TransTypeZoomIn::class.java.isAssignableFrom(orient)) {
                                    targetZoom = currentPage.zoomInTarget(zoom)
                                } else {
                                    targetZoom = currentPage.zoomOutTarget(zoom)
                                }
                                zoomComputed = true
                            }

                            if (targetZoom != Int.MIN_VALUE && currentPage.supportsZoom(targetZoom)) {
                                val page = currentPage.zoomedPage(targetZoom, zoomComputed)

                                if (page != null) {
                                    // Zoom transitions also apply the zoomed page and set
                                    // zoomApplied, which onDetachedFromWindow resets to false.
                                    listController.beginTransition(page)
                                    listController.applyZoomPage(page)
                                    listController.zoomApplied = true

                                    return page.transitionRequest()
                                }
                            }
                        }
                    }
                } else if (TransTypeNavigationBase::class.java.isAssignableFrom(orient)) {
                    // adapter0 is the current page, because the outer check has already made
                    // nextPage null.
                    val adapter0: Page? = if (listController.nextPage == null) listController.currentPage else null
                    var uri = adapter0?.navigationUri()
                    var newPage: Page? = null
                    // Without a navigation uri, header, sub and searchable pages go to their
                    // parent page, and any other page gives no transition. With a uri, the page
                    // for that uri is looked up instead.
                    if (uri == null) {
                        val adapter = listController.currentPage
                        if (adapter is HeaderPage) {
                            newPage = listController.findParentPage(false, true, true)
                        } else if (adapter is SubPage) {
                            newPage = listController.findParentPage(false, true, true)
                        } else if (adapter is SearchablePage) {
                            newPage = listController.findParentPage(false, true, true)
                        } else {
                            return null
                        }
                    } else {
                        newPage = listController.pageForUri(uri, false, false, -1, true)
                    }

                    // Navigating to the page that is already current is refused. After
                    // beginTransition, the coords are synced between the current page and the new
                    // page before the request is returned.
                    if (newPage != null && newPage !== listController.currentPage && newPage.canTransition()) {
                        listController.beginTransition(newPage)
                        val currentPage = listController.currentPage
                        if (currentPage != null) {
                            ListController.syncNavigationCoords(currentPage, newPage, coords)
                        }

                        return newPage.transitionRequest()
                    }
                }
            }
        }

        return null
    }

    /**
     * Touch is intercepted only when the widget is attached, shown and not modal. A
     * non-interactive widget then always intercepts, while an interactive one intercepts only once
     * the controller reports ready for false.
     */
    final override fun canInterceptTouch(): Boolean {
        if (isAttachedToWindow) {
            val m = this.stateBus
            if (isShown && !m.getBooleanState(R.id.state_gui_is_modal_now)) {
                if (this.interactive) {
                    return listController.isReady(false)
                } else {
                    return true
                }
            }
        }
        return false
    }

    fun smoothScrollToPosition(position: Int) {
        val itemState = ListScrollHandler.currentItemState()
        // The highlight is cleared (set to -1) only when ListScrollHandler's current item state is
        // a ScrollableItemState and not an ExcludedItemState.
        if (itemState is ScrollableItemState && itemState !is ExcludedItemState) {
            setHighlight(-1)
        }
    }

    /** Long click handling for item child views: lyrics, line2 and menu. */
    final override fun onItemViewLongClick(holder: ItemHolder, childView: View): Boolean {
        val pageAdapter: Page? = this.listController.currentPage
        var handled = false
        // Child views are handled by the current page only if it supports long click. line2 and
        // lyrics always count as handled, menu counts as whatever showItemMenu returns, and
        // anything left unhandled goes to the base class.
        if (pageAdapter is PageItemViewLongClickSupport) {
            val portraitPageAdapter = pageAdapter as PageItemViewLongClickSupport
            when (childView.id) {
                R.id.line2 -> {
                    val animCfg = AppPrefKeys.line2Action
                    // The primary action is used when the byte read at offset 2 of
                    // ConfigBuffer.buffer is at least 1 or the int at offset 4 equals 4; otherwise
                    // the secondary action is used.
                    portraitPageAdapter.applyLine2Action(if ((ByteReader.readAt(ConfigBuffer.buffer,
                            2) >= 1 || ConfigBuffer.buffer.getInt(4) == 4)) animCfg.primary else animCfg.secondary)
                    handled = true
                }

                R.id.menu -> handled = portraitPageAdapter.showItemMenu()
                R.id.lyrics -> {
                    // The data command bus is resolved from the page's context, and the lyrics
                    // command is sent with zero arguments and no data.
                    val dm = MsgBusHelper.fromContextOrThrow(portraitPageAdapter.context, R.id.bus_data_cmd)
                    dm.sendFrom(portraitPageAdapter, R.id.cmd_data_lyrics, 0, 0, null)
                    handled = true
                }
            }
        }
        if (!handled) {
            handled = super<BaseListWidget>.onItemViewLongClick(holder, childView)
        }
        return handled
    }

    final override fun onItemViewClick(holder: ItemHolder, view: View): Boolean {
        var handled = false
        val page: Page? = this.listController.currentPage
        // The current page gets the first chance at a click when it supports item view clicks. The
        // base class runs only when the page returns false.
        if (page is PageItemViewClickSupport) {
            handled = (page as PageItemViewClickSupport).onItemViewClick(holder, view)
        }
        if (!handled) {
            handled = super<BaseListWidget>.onItemViewClick(holder, view)
        }
        return handled
    }

    final override fun mapTransitionClass(orient: Class<*>): Class<*> {
        val page: Page? = listController.currentPage
        // Header-to-item swipe transitions are swapped for shared move-down ones when the current
        // page is a header page, or a long-click page with sharedItemTransitions on. Forward
        // swipes map to the forward class and back swipes to the reverse class, and every other
        // class is returned unchanged.
        if (page is HeaderPage || (page is PageItemViewLongClickSupport && FeatureFlags.sharedItemTransitions.value)) {
            if (PowerListHeaderToItemTransitionBase.PowerListHeaderToItemTransition.PowerListForwardSwipeHeaderToItemTransition::class.java.isAssignableFrom(orient)) {
                return PowerListSharedItemTransition.PowerListSharedMoveDownForwardItemTransition::class.java
            } else if (PowerListHeaderToItemTransitionBase.PowerListHeaderToItemTransition.PowerListBackSwipeHeaderToItemTransition::class.java.isAssignableFrom(orient)) {
                return PowerListSharedItemTransition.PowerListSharedMoveDownReverseItemTransition::class.java
            }
        }
        return orient
    }

    final override fun getStringState(id: Int): String? {
        if (id == R.id.state_list_targeted_search) {
            val listController = this.listController

            var page: Page? = listController.currentPage
            val nextPage = listController.nextPage

            // The current page's query is used only while no next page exists. Otherwise, or when
            // the current page has no targeted search, the next page is checked, and null means
            // neither page has a targeted query.
            if (nextPage == null) {
                if (page is SearchablePage) {
                    val targetedPage = page as SearchablePage
                    if (targetedPage.isTargetedSearch()) {
                        return targetedPage.targetedQuery
                    }
                }
            }

            page = nextPage
            if (page is SearchablePage) {
                val targetedPage = page as SearchablePage
                if (targetedPage.isTargetedSearch()) {
                    return targetedPage.targetedQuery
                }
            }

            return null
        }
        return super<BaseListWidget>.getStringState(id)
    }

    final override fun getBooleanState(id: Int): Boolean {
        val listController = this.listController
        if (id == R.id.state_list_one_track_selected) {
            val list = listController.list
            // The single-selection checks need choice mode 1 and exactly one selected position,
            // both in the selection count and in positions(). That position is then tested on the
            // current page as a track.
            if (list.choiceMode == 1) {
                val selection = list.selection
                if (selection.count == 1) {
                    val selectedPositions = selection.positions()
                    if (selectedPositions != null && selectedPositions.size == 1) {
                        val page: Page? = listController.currentPage
                        if (page != null) {
                            return page.isTrackAt(selectedPositions[0])
                        }
                    }
                }
            }
            return false
        } else if (id == R.id.state_list_aa_selectable_selected) {
            val list = listController.list
            // Same single-selection rule as above, but the position is tested as selectable rather
            // than as a track.
            if (list.choiceMode == 1) {
                val selection = list.selection
                if (selection.count == 1) {
                    val selectedPositions = selection.positions()
                    if (selectedPositions != null && selectedPositions.size == 1) {
                        val page: Page? = listController.currentPage
                        if (page != null) {
                            return page.isSelectableAt(selectedPositions[0])
                        }
                    }
                }
            }
            return false
        } else if (id == R.id.state_list_can_delete) {
            // Deleting needs a non-empty selectionState. Unless unrestrictedDelete is on, the
            // current page's selected tag must also be a DeletableItem or DeletableTrack.
            if (selectionState.size <= 0) return false

            // Without unrestricted deletion only eligible items can be deleted
            if (!AppPrefKeys.unrestrictedDelete.value) {
                val page: Page = listController.currentPage ?: return false
                val tg = page.selectedTag()
                if (tg !is DeletableItem && tg !is DeletableTrack) {
                    return false
                }
            }
            return true
        } else if (id == R.id.state_list_can_delete_current_track) {
            // This works on the playing page's table tag. ProtectedTag blocks deletion even with
            // unrestrictedDelete on; otherwise unrestricted mode allows it, and without that mode
            // only a DeletableItem tag does, while DeletableTrack is not accepted here.
            val page: Page = listController.playingPage ?: return false
            val tg = page.table.tag
            if (tg is ProtectedTag) return false
            if (AppPrefKeys.unrestrictedDelete.value) return true
            return tg is DeletableItem
        } else if (id == R.id.state_list_targeted_search) {
            var page: Page? = listController.currentPage
            val nextPage = listController.nextPage

            // Unlike the string state, the current page counts here even while a next page is set;
            // either page being a targeted search gives true.
            if (page is SearchablePage) {
                val targetedPage = page as SearchablePage
                if (targetedPage.isTargetedSearch()) {
                    return true
                }
            }

            page = nextPage
            if (page is SearchablePage) {
                val targetedPage = page as SearchablePage
                return targetedPage.isTargetedSearch()
            }

            return false
        } else if (id == R.id.state_list_is_current_track_in_pl) {
            // False when nothing is playing or the playing page has no playlist info.
            val page = listController.playingPage ?: return false
            val pl = page.playlistInfo
            return if (pl != null) pl.hasCurrentTrack else false
        }
        return super<BaseListWidget>.getBooleanState(id)
    }

    final override fun getIntState(id: Int): Int {
        if (id == R.id.state_list_current_pos) {
            val listController = this.listController
            val page = listController.currentPage
            // -1 when there is no current page. The insert positions below are read straight from
            // the FeatureFlags that onBusMsg sets.
            if (page != null) {
                return page.selectedPosition()
            }
            return -1
        } else if (id == R.id.state_playlist_insert_pos) {
            return FeatureFlags.playlistInsertPos.value
        } else if (id == R.id.state_queue_insert_pos) {
            return FeatureFlags.queueInsertPos.value
        } else if (id == R.id.state_play_next_insert_pos) {
            return FeatureFlags.playNextInsertPos.value
        }
        return super<BaseListWidget>.getIntState(id)
    }

    final override fun getObjectState(id: Int): Any? {
        if (id == R.id.state_list_current_uri) {
            val listController = this.listController
            val page = listController.currentPage
            if (page != null) {
                // The query part is stripped, so the state is the current page's table uri without
                // its query parameters.
                return page.table.uri.buildUpon().clearQuery().build()
            }
            return null
        }
        return super<BaseListWidget>.getObjectState(id)
    }

    final override fun itemOffset(): Float {
        val favoriteItemState = listController.playingPage
        // The offset comes from the playing page's layout state; it is 0 when nothing is playing
        // or that page has no item state.
        if (favoriteItemState != null) {
            val itemState = favoriteItemState.itemState as ItemLayoutState?
            if (itemState != null) {
                return itemState.offset
            }
        }
        return 0f
    }

    final override fun onSelectionChanged(animate: Boolean, selectPending: Boolean, showSelector: Boolean) {
        super<BaseListWidget>.onSelectionChanged(animate, selectPending, showSelector)

        // The base selection update runs first, and the controller then receives only the animate
        // flag.
        listController.setSelecting(animate)
    }

    /**
     * attachState.flag keeps the last reported visibility, so onShown and onHidden fire only on a
     * change, and nothing is tracked without an AttachListener. Visible means shown and either
     * non-interactive, or having a current page, a next page or a non-zero pendingState with the
     * controller ready for true. Example: an interactive, shown widget with no pages and
     * pendingState 0 reports hidden.
     */
    fun updateAttachedState() {
        val widget = this.attachState.first as ListWidget?
        val l = this.attachState.second as AttachListener?
        if (l != null) {
            val now = isShown && (!this.interactive
                    || !(listController.currentPage == null && listController.nextPage == null && listController.pendingState == 0)
                    && listController.isReady(true))
            if (now) {
                if (!this.attachState.flag) {
                    this.attachState.flag = true
                    l.onShown(widget)
                }
            } else if (this.attachState.flag) {
                this.attachState.flag = false
                l.onHidden(widget)
            }
        }
    }

    final override fun onAttachedToWindow() {
        super<BaseListWidget>.onAttachedToWindow()

        // The controller is wired after the base attach: host, lifecycle, app-state subscription,
        // message and GUI state buses, and the screen-on state.
        val h = this.host
        val m = this.msgBus
        val sm = this.stateBus
        val asm = this.appStateBus

        val listController = this.listController
        listController.host = h
        listController.lifecycle.attach()
        listController.appStateBus.subscribe(listController)
        listController.msgBus = m
        listController.guiStateBus = sm
        listController.screenOn = asm.getBooleanState(R.id.state_app_screen_on)
        // A load starts here only if the player service is already connected; otherwise this
        // method loads nothing.
        if (listController.playerStateBus.getBooleanState(R.id.state_player_service_connected)) {
            listController.load(0, false, false)
        }
    }

    final override fun onDetachedFromWindow() {
        super<BaseListWidget>.onDetachedFromWindow()

        // Undoes the attach: the controller is unsubscribed and its buses are set to the EMPTY
        // instances. Pending and reload state is cleared along with the handler messages queued
        // for them, requests are cancelled and the pages are dropped before the lifecycle is
        // detached.
        val listController = this.listController
        listController.appStateBus.unsubscribe(listController)
        listController.guiStateBus = StateBus.EMPTY
        listController.msgBus = MsgBus.EMPTY
        listController.pendingState = 0
        listController.pendingData = null
        listController.pendingFlag = false
        listController.pendingPos = -1
        listController.pendingExtra = null
        listController.pendingReset = false
        listController.pendingOffset = 0
        listController.pendingCount = 0
        val handler = listController.handler
        handler.removeMessages(2)

        listController.reloadPending = false
        listController.reloadFlags = 0
        listController.reloadForce = false
        listController.reloadQueued = false
        handler.removeMessages(1)
        listController.cancelRequests()

        // Each non-null page among the first count slots is released before the list is cleared.
        val pages = listController.pages
        var i = 0
        val size = pages.count
        while (i < size) {
            val page = (pages.elements as Array<Page?>)[i]
            if (page != null) {
                page.release()
            }
            ++i
        }
        pages.clear()

        // The page references are nulled and zoomApplied reset, so a later attach starts without
        // pages.
        listController.nextPage = null
        listController.currentPage = null
        listController.playingPage = null
        listController.zoomApplied = false

        listController.lifecycle.detach()
    }

    final override fun onBusMsg(bus: MsgBus, cmd: Int, arg1: Int, arg2: Int, data: Any?) {
        // Each of the three insert-position commands stores arg1 in its flag and shows a toast
        // only when arg2 is 0. Every other message goes to the base class first and then to the
        // controller.
        if (cmd == R.id.cmd_set_queue_insert_pos) {
            FeatureFlags.queueInsertPos.set(arg1)

            if (arg2 == 0) {
                showInsertPosToast(arg1, R.string.enqueue, R.array.enqueue_modes_icons2_24dp)
            }
        } else if (cmd == R.id.cmd_set_playlist_insert_pos) {
            FeatureFlags.playlistInsertPos.set(arg1)

            if (arg2 == 0) {
                showInsertPosToast(arg1, R.string.add_to_playlist, R.array.add_to_pl_modes_icons2_24dp)
            }
        } else if (cmd == R.id.cmd_set_play_next_insert_pos) {
            FeatureFlags.playNextInsertPos.set(arg1)

            if (arg2 == 0) {
                showInsertPosToast(arg1, R.string.queue_as_next, R.array.play_next_modes_icons2_24dp)
            }
        } else {
            super<BaseListWidget>.onBusMsg(bus, cmd, arg1, arg2, data)
            listController.onBusMsg(bus, cmd, arg1, arg2, data)
        }
    }

    fun showInsertPosToast(mode: Int, actionStrRes: Int, res: Int) {
        val context = this.context
        val modesStrings = context.resources.getStringArray(R.array.insert_pos_modes)
        // mode must be a valid index into R.array.insert_pos_modes; otherwise no toast is shown.
        // Example: mode 1 takes the second mode name and the second icon of res.
        if (mode >= 0 && mode < modesStrings.size) {
            val iconRes = AUtils.getArrayResId(context, res, mode)
            // The message pairs the action string with the mode name lowercased in the default
            // locale.
            val message = AUtils.format(context.getString(R.string.key_colon_value_s_s),
                context.getString(actionStrRes),
                modesStrings[mode].lowercase(Locale.getDefault()))
            // The toast command carries the icon as arg1, 3000 as arg2 and a ToastMessage titled
            // with the button_changed string.
            this.msgBus.post(R.id.cmd_gui_show_toast, iconRes, 3000, ToastMessage(context.getString(R.string.button_changed),
                message))
        }
    }
}
