/*
 * Shows the equalizer bands as a horizontal list of knobs that follows DSP state and turns list
 * commands into DSP band commands. onAttachedToWindow registers the view, resolves the DSP command
 * and state buses, subscribes to the gui bus and the DSP state message bus, sizes items and pulls
 * the band snapshot into knobController; onDetachedFromWindow undoes the registration and
 * subscriptions. onBusMsg sends DSP notifications to knobController rebinds and list commands to
 * the selection object. A touch-started selection sets pendingSelectionUpdate, which the next
 * scroll reset or layout change applies. NewDataLoadedTrans scrolls reverse transitions so the
 * last visible knob ends near the right edge.
 */
package com.lanvobex.widget.player

import common.ActivityUtils
import _u5c5.AttrReader
import _u5c5.BusRegistry
import _u5c5.HorGridLayout
import _u5c5.ItemHolder
import _u5c5.ItemInfo
import _u5c5.ItemStore
import _u5c5.ScrollController
import _u5c5.ScrollResources
import _u5c5.ScrollSpring
import _u5c5.SelectableItem
import _u5c5.SelectionCallback
import _u5c5.SelectionHelper
import _u5c5.SortableList
import _u5c5.TransitionCallback
import _u5c5.TransitionRequest
import _u5c5.UpdateRunnable
import _u5c5.ViewRecycler
import _u5c5.ViewRecyclerFactory

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.dsp.data.Band
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.base.FastCheckBoxOnly
import com.lanvobex.widget.list.PowerList
import com.lanvobex.widget.list.PowerListTransitionBase

import kotlin.math.roundToInt

/**
 * attrs is non-null, so the view can only be built with an AttributeSet, as during inflation.
 */
class EqKnobsList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : PowerList(context, attrs, defStyleAttr, defStyleRes), StateBus, MsgBusSubscriber, SortableList {

  protected var knobWidth = 0
  protected var cachedBandIndex = Int.MIN_VALUE

  /**
   * Passed to beginSelection when a touch starts a selection.
   */
  private val selectionCallback = SelectionCallback(22, this)
  /**
   * Recomputed only when the height changes, from the knob at knobController's probe position.
   */
  private var measuredKnobWidth = 0
  /**
   * Resolved with the view id read during construction, so an id set later does not change which
   * bus is used.
   */
  @JvmField protected val guiBus = MsgBusHelper.fromContextOrThrow(context, id)
  /**
   * Stays NONE until attach; both state readers return early while it is NONE.
   */
  @JvmField protected var dspStateBus: StateBus = StateBus.NONE
  @JvmField protected var dspCmdBus: MsgBus = MsgBus.NONE
  /**
   * Removed from the view's callbacks whenever updateDspEnabledState runs.
   */
  private val updateRunnable = UpdateRunnable(25, this)
  var pendingSelectionUpdate: Boolean = false
  /**
   * Set at attach to 200 sp in pixels and used by the reverse transition to size visible items.
   */
  protected var preferredItemSize = 0

  /**
   * Shared by knobController and measureKnobWidth, so a knob measured here can be reused by the
   * list.
   */
  protected val viewRecycler: ViewRecycler = ViewRecyclerFactory.create(context)

  protected val knobController: KnobController = KnobController(this, context, viewRecycler)

  @JvmField protected var pendingRefresh: Boolean = false

  /**
   * Stays 0 until selection mode changes; onLayoutRequested posts the menu close only when it is
   * non-zero.
   */
  private var selectionMenuLayout = 0

  /**
   * Last value sent as state_list_all_selected, so that message goes out only on a change.
   */
  private var allSelected: Boolean = false
  /**
   * Latest live band snapshot from the DSP state bus; null until read, and both band readers check
   * for null.
   */
  @JvmField protected var bands: Array<Band>? = null
  @JvmField protected var bandLockEnabled: Boolean = false

  /**
   * Runs after the field initializers above, so knobController already exists when
   * createListConfig hands it to the scroller as adapter.
   */
  init {
    ItemInfo(1, true)
    val config = createListConfig()
    scroller.setListConfig(config.layout, config.adapter, config.touchHandler)
  }

  /** Transition for newly loaded band data */
  inner class NewDataLoadedTrans : PowerListTransitionBase() {
    override fun onTransitionProgress(list: PowerList, factor: Float, position: Float) {}
    override fun onTransitionRequested(
      list: PowerList, forwardInfo: TransitionRequest?, fromIndex: Int, toIndex: Int,
      forward: Boolean, isFirstListLoaded: Boolean, callback: TransitionCallback
    ): Boolean {
      // Only reverse transitions are handled; a forward one clears the delegate and returns false.
      if (!forward) {
        this.delegate = callback
        if (list.scroller.startTransition(forwardInfo!!, true, forward, isFirstListLoaded, this)) {
          scrollHelper?.begin()
          val store = list.itemStore
          val fwd = store.current as HorGridLayout
          val rev = store.transition.info as HorGridLayout
          val count = fwd.positions.count()
          // With two or fewer positions no scroll is computed and false is returned, although the
          // scroller transition has already started.
          if (count <= 2) return false
          val off = fwd.anchor
          // layoutRange writes back into range, and its two slots are then read as the first and
          // last visible index.
          val range = intArrayOf(fwd.positions.firstIndex(), count - 1)
          fwd.layoutRange(count, false, range)
          val firstVisIdx = range[0]
          val lastVisIdx = range[1]
          val listWidth = width - paddingLeft - paddingRight
          val itemSize = preferredItemSize
          // Width the visible items take at preferredItemSize, without spacing.
          val lastX = (lastVisIdx - firstVisIdx + 1) * itemSize
          // Worked example: three visible items of 200 px give lastX 600; off.x 0 and listWidth 400
          // give 600 + 0 - 400 - 40 = 160, so the end is pulled in by 160 px and a fifth of an item
          // stays past the right edge.
          val toScroll = lastX + off.x - listWidth - (itemSize * 0.2f).toInt()
          // Only when the content overshoots: rev is moved left by the overshoot and fwd is given
          // a matching negative delta with zero speed.
          if (toScroll > 0) {
            rev.moveTo(off.x - toScroll, off.y)
            fwd.scrollState = 5
            fwd.scrollDelta = -toScroll.toFloat()
            fwd.scrollSpeed = 0F
          }
          return true
        }
      }
      this.delegate = null
      return false
    }
    /**
     * Ends the scrollHelper session begun when the transition started.
     */
    override fun onTransitionFinished(list: PowerList, canceled: Boolean) {
      super.onTransitionFinished(list, canceled)
      scrollHelper?.end()
    }
  }

  override fun onSelectionChanged(position: Int, count: Int, selectAll: Boolean) {
    if (allSelected != selectAll) {
      guiBus.send(this, R.id.state_list_all_selected, if (selectAll) 1 else 0, 0, null)
      allSelected = selectAll
    }
    // The selection count is sent on every change, with the position as the second argument.
    guiBus.send(this, R.id.state_list_selection_count, count, position, null)
  }

  override fun onSelectionModeChanged(enabled: Boolean) {
    // The same menu layout is opened whether the mode was enabled or disabled; the view id goes as
    // the second argument so the menu can address this list.
    selectionMenuLayout = R.layout.merge_selection_menu_eq_knobs
    MsgBusHelper.fromContextOrThrow(context, R.id.bus_gui).send(this, R.id.cmd_selection_menu_open, selectionMenuLayout,
        id, null)
  }

  override fun resetScroll() {
    super.resetScroll()
    applyPendingSelectionUpdate()
  }

  /**
   * Scrolling follows bandLockEnabled only.
   */
  override val isScrollingAllowed: Boolean
    get() = bandLockEnabled

  /**
   * Clips children to the view bounds; save and restoreToCount keep the clip from leaking into
   * later drawing.
   */
  public override fun dispatchDraw(canvas: Canvas) {
    val saveCount = canvas.save()
    canvas.clipRect(0, 0, width, height)
    super.dispatchDraw(canvas)
    canvas.restoreToCount(saveCount)
  }

  override fun onLayoutChanged() {
    applyPendingSelectionUpdate()
  }

  override fun getStateMsgBus() = guiBus

  override fun enterSelectionMode(byKey: Boolean) {
    setSelectionMode(1)
    // A key-started selection does not announce the mode change on the gui bus.
    if (!byKey) guiBus.send(this, R.id.state_list_selection_mode, 1, 0, null)
  }

  /**
   * The flag is cleared first; the pending selection is applied only when the current item is a
   * bound SelectableItem, and any pending refresh is then cleared too.
   */
  protected fun applyPendingSelectionUpdate() {
    if (pendingSelectionUpdate) {
      pendingSelectionUpdate = false
      val sia = itemStore.current
      if (sia is SelectableItem && sia.isBound) sia.selectionHandler.applyPendingSelection()
      clearPendingRefresh()
    }
  }

  /** Creates the layout, adapter and touch handler config for this list */
  protected fun createListConfig(): TransitionRequest {
    val context = context
    val ll = HorGridLayout(this, resources.displayMetrics.density)
    val ss = ScrollSpring(ScrollResources(context), true)
    val touchHandler = ScrollController(ss)
    touchHandler.isBounded = false
    return TransitionRequest(ll, knobController, touchHandler, 0)
  }

  override fun onScrollStop() {
    clearPendingRefresh()
  }

  /** Updates knobs from the DSP state */
  protected fun updateKnobsFromState(included: Boolean) {
    val sb = dspStateBus
    if (sb === StateBus.NONE) return
    bands = sb.getObjectState(R.id.dsp_eq_live_bands_snapshot) as Array<Band>?
    val dspEnabled = sb.getBooleanState(R.id.dsp_enabled)
    val enabled = dspEnabled && sb.getBooleanState(R.id.dsp_eq_enabled)
    knobController.update(bands, dspEnabled, enabled, included)
  }

  private fun clearPendingRefresh() {
    if (pendingRefresh) {
      pendingRefresh = false
      val sia = itemStore.current
      if (sia is SelectableItem && sia.isBound) sia.selectionHandler.clearPendingSelection()
    }
  }

  /**
   * List position 0 has no band, so position p maps to bands[p - 1]; position 3 checks bands[2].
   * The hint text depends on bandLockEnabled.
   */
  private fun showBandLockedToast(position: Int) {
    val thiz = this
    val bands = thiz.bands
    if (bands != null) {
      val index = position - 1
      if (index >= 0 && index < bands.size && bands[index].locked) {
        MsgBusHelper.fromContextOrThrow(thiz.context, R.id.bus_gui).send(thiz, R.id.cmd_gui_show_toast,
            R.attr.lock_24dp_tinted, 0,
            intArrayOf(R.string.band_is_locked, if (thiz.bandLockEnabled) R.string.use_band_or_menu_lock_unlock else R.string.use_menu_lock_unlock)
        )
      }
    }
  }

  override fun onAttachedToWindow() {
    // Registers before super.onAttachedToWindow, and unregisters before super on detach.
    BusRegistry.get(context).registry().register(this)
    super.onAttachedToWindow()

    val context = context
    dspCmdBus = MsgBusHelper.fromContextOrThrow(context, R.id.bus_dsp_cmd)
    dspStateBus = StateBusHelper.fromContextOrThrow(context, R.id.bus_dsp)

    guiBus.subscribe(this)
    dspStateBus.stateMsgBus.subscribe(this)

    knobWidth = context.resources.getDimensionPixelSize(R.dimen.preamp_knob_width)
    // From API 34 applyDimension converts sp and truncates; earlier levels multiply scaledDensity
    // by 200 and round, e.g. 2.625 gives 525.
    preferredItemSize = if (Build.VERSION.SDK_INT >= 34) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200F, context.resources.displayMetrics).toInt() else
      (context.resources.displayMetrics.scaledDensity * 200F).roundToInt()

    updateKnobsFromState(false)
  }

  override fun onBusMsg(gui: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) {
    val store: ItemStore = itemStore
    when (what) {
      R.id.msg_dsp_started -> updateKnobsFromState(false)
      // arg1 1 re-reads the whole snapshot with arg2 as the included flag; otherwise only the
      // enabled state is refreshed, with forceUpdate set.
      R.id.msg_dsp_eq_changed -> {
        val isEnabled = arg1 == 1
        val userTriggered = arg2 == 1
        if (isEnabled) updateKnobsFromState(userTriggered)
        else updateDspEnabledState(true)
      }
      // Only the dsp_eq_enabled parameter is handled; other boolean params are ignored.
      R.id.msg_dsp_boolean_param -> if (arg1 == R.id.dsp_eq_enabled) {
        val isEnabled = arg2 == 1
        knobController.dspEnabled = isEnabled
        ActivityUtils.bind(store.current, knobController)
      }
      R.id.cmd_list_toggle_selection_mode -> {
        val selection = selection
        if (selectionMode == 0) SelectionHelper.startSelection(selection) else if (selectionMode == 1) selection.endSelection(true)
      }
      // arg1 0 ends selection mode; arg1 1 starts it, selecting the item at index arg2 directly
      // when that is a _param item, else starting an empty selection.
      R.id.cmd_list_selection_mode -> {
        val selection = selection
        if (arg1 == 0) {
          if (selectionMode == 1) selection.endSelection(true)
        } else if (arg1 == 1 && selectionMode == 0) {
          if (arg2 >= 0) {
            val sia = store.findItem(store.current, arg2)
            if (sia != null && sia.type == R.id._param) {
              selection.selectItem(sia, true, false, false)
              return
            }
          }
          SelectionHelper.startSelection(selection)
        }
      }
      R.id.cmd_list_select_all -> selection.selectAll(true, true)
      R.id.cmd_list_select_none -> selection.selectAll(false, true)
      R.id.cmd_list_select_range -> selection.selectRange()
      R.id.cmd_end_selection_mode -> if (selectionMode == 1) selection.endSelection(true)
      // Needs selection mode, load state 0 and a non-empty selection; the selection is cleared
      // before the ids are sent.
      R.id.cmd_list_delete -> if (selectionMode == 1 && store.loadState == 0 && selection.count > 0) {
        val ids = selection.selectedIds
        if (ids != null && ids.size > 0) {
          selection.clearSelection()
          dspCmdBus.send(this, R.id.cmd_dsp_delete_eq_bands, 0, 0, ids)
        }
      }
      // Needs more than two bands. Only the first selected id is looked up by serial; its locked
      // state decides whether all selected ids are locked or unlocked, and nothing is sent if that
      // band is missing or not equalized.
      R.id.cmd_list_lock_unlock -> if (selectionMode == 1 && store.loadState == 0 && selection.count > 0) {
        val ids = selection.selectedIds
        val bands = bands
        if (ids != null && ids.size > 0 && bands != null && bands.size > 2) {
          val id = ids[0].toInt()
          var band: Band? = null
          for (b in bands) {
            if (b.serial == id) {
              band = b
              break
            }
          }
          if (band != null && band.equalized) {
            val lock = if (!band.locked) 1 else 0
            dspCmdBus.send(this, R.id.cmd_dsp_lock_unlock_eq_bands, lock, 0, ids)
          }
        }
      }
    }
  }

  override fun onDetachedFromWindow() {
    BusRegistry.get(context).registry().unregister(this)
    guiBus.unsubscribe(this)
    dspStateBus.stateMsgBus.unsubscribe(this)
    super.onDetachedFromWindow()
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    // On each down event the parent is asked not to intercept, so enclosing scroll containers
    // cannot take over this gesture.
    if (event.actionMasked == MotionEvent.ACTION_DOWN) parent.requestDisallowInterceptTouchEvent(true)
    return super.onInterceptTouchEvent(event)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Content height, without vertical padding, is what the knob is measured against.
    if (oldh != h) measuredKnobWidth = measureKnobWidth(knobController.getProbePosition(1), h - paddingTop - paddingBottom)
  }

  /**
   * Reuses a cached view or creates and tracks one, measures it with free width and exact height
   * (1000 when h is 0), then calls forceLayout again so the next real layout pass lays it out
   * anew.
   */
  protected fun measureKnobWidth(pos: Int, h: Int): Int {
    var knob = viewRecycler.getCached(pos)
    if (knob === null) {
      knob = knobController.createView(pos)
      viewRecycler.track(knob)
    }
    viewRecycler.attach(knob, pos)
    knob.forceLayout()
    knob.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.UNSPECIFIED),
        MeasureSpec.makeMeasureSpec(if (h == 0) 1000 else h, MeasureSpec.EXACTLY))
    val w = knob.measuredWidth
    knob.forceLayout()
    return w
  }

  override fun cancelSelection(force: Boolean) {
    super.cancelSelection(force)
    // A forced cancel does not announce leaving selection mode.
    if (!force) guiBus.send(this, R.id.state_list_selection_mode, 0, 0, null)
  }

  /**
   * Cancels any queued updateRunnable, then rebinds the current item with forceUpdate set to
   * included and dspEnabled from dsp_eq_enabled alone.
   */
  private fun updateDspEnabledState(included: Boolean) {
    removeCallbacks(updateRunnable)
    val sb = dspStateBus
    if (sb === StateBus.NONE) return
    val enabled = sb.getBooleanState(R.id.dsp_eq_enabled)
    val controller = knobController
    controller.forceUpdate = included
    controller.dspEnabled = enabled
    ActivityUtils.bind(itemStore.current, controller)
  }

  override fun onLayoutRequested(start: Boolean) {
    // Posted, not sent, once layout ends and a selection menu was opened.
    if (!start && selectionMenuLayout != 0) MsgBusHelper.fromContextOrThrow(context, R.id.bus_gui).post(R.id.cmd_selection_menu_close, selectionMenuLayout, id, null)
  }

  override fun canItemClick(holder: ItemHolder, view: View): Boolean {
    val res = super.canItemClick(holder, view)
    // A checkbox click toggles that item's selection; any other view shows the locked-band toast
    // if needed. super's result is returned either way.
    if (view is FastCheckBoxOnly) selection.toggleItem(holder, false, true, false)
    else showBandLockedToast(holder.position)
    return res
  }

  override fun dispatchItemClick(ih: ItemHolder) {
    super.dispatchItemClick(ih)
    showBandLockedToast(ih.position)
  }

  override fun dispatchItemLongClick(ih: ItemHolder) {
    super.dispatchItemLongClick(ih)

    // Needs bandLockEnabled, selection mode 0 or 1, a _controls item, at least three items and a
    // selection that can be entered.
    if (bandLockEnabled && (selectionMode == 1 || selectionMode == 0) && ih.type == R.id._controls &&
        itemStore.itemCount >= 3 && selection.canEnterSelection(false, true)) AttrReader.refresh(this, 0)
  }

  override fun beginSelectionOnTouch(ih: ItemHolder): Boolean {
    // Any lock flag other than 0x20 blocks the selection
    if (ih.position >= 0 && (lockFlags and 0x20.inv()) == 0) {
      if (selectionMode == 0 || selectionMode == 1) {
        val store = itemStore
        val sia = store.current
        val cb = touchHandler
        val position = ih.position
        // Needs a SelectableItem store, a ScrollController touch handler and an item that
        // ActivityUtils allows to be selected.
        if (sia is SelectableItem && cb is ScrollController && ActivityUtils.canSelect(sia, ih.type,
                position)) {
          if (sia.selectionHandler.beginSelection(this, ih, cb,
                  resources.getInteger(R.integer.ITEM_BG_LEVEL_INTERMEDIATE), this.selectionCallback)) {
            AttrReader.refresh(this, 0)
            // On success the lock flags become 9, suppressState is incremented and the selection
            // is marked pending, so the next resetScroll or onLayoutChanged applies it.
            setLockFlags(9)
            suppressState.increment()
            this.pendingSelectionUpdate = true
            return true // Found target
          }
        }
      }
    }
    return false
  }

  companion object {
    const val DEFAULT_MODE: Int = 0
  }
}
