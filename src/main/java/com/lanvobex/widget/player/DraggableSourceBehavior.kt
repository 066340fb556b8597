/*
 * Turns the host layout into a drag-and-drop source that feeds buttons into a target buttons
 * layout. The constructor reads the draggable button ids and styles from attributes, and the first
 * attach builds one labelled palette container per id. A long click on a palette container or on a
 * button already in the layout calls startDrag, which puts a bitmap copy on the dragging container
 * and routes its touches to onTouch. Moves are reported to the layout so it can pick a slot, and
 * finishDrag then places, returns or removes the button. restoreButtons and detaching end any drag
 * in progress and put back the buttons' original clickable state.
 */
package com.lanvobex.widget.player

import shared.Attrs
import shared.Behavior
import shared.Button
import shared.ButtonFactory
import shared.ClickableMemo
import shared.DragAnimListener
import shared.DragEndAction
import shared.DragSession
import shared.DragView
import shared.DraggableIds
import shared.DraggingContainerFilter
import shared.FastLayoutParams
import shared.HintRunnable
import shared.HostFactory
import shared.HostState
import shared.LayoutFilter
import shared.LayoutListener
import shared.LogUtils
import shared.SavedViews
import shared.ScaleAnimation
import shared.ShimAlphaAnimation
import shared.TouchInterceptor
import shared.TranslateAnimation
import shared.ViewCapture

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.FastTextView
import com.lanvobex.widget.base.SceneFastLayout

import kotlin.jvm.internal.Ref
import kotlin.text.HexFormat
import kotlin.text.toHexString

@OptIn(ExperimentalStdlibApi::class)
@SuppressLint("ClickableViewAccessibility")
class DraggableSourceBehavior(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int, host: View) :
  Behavior,
  TouchInterceptor,
  View.OnTouchListener,
  View.OnAttachStateChangeListener,
  View.OnLongClickListener,
  MsgBusSubscriber {
  companion object {
    private const val TAG = "DraggableSourceBehavior"

    /**
     * Ends the current drag, if any, and always clears the layout's drop highlight. A drop on a
     * non-empty slot animates the drag view to the slot centre and puts the button there. A
     * palette drag with no slot flies back to its start, and a layout button dropped outside any
     * slot fades out and is removed.
     */
    @JvmStatic
    fun finishDrag(behavior: DraggableSourceBehavior) {
      val ds = behavior.dragState
      // startDrag sets the owner and listener on draggingContainer, so they are cleared there,
      // with the host as the fallback.
      val host = behavior.draggingContainer ?: behavior.host
      host.dragOwner = null
      host.setOnTouchListener(null)

      if (ds != null) {
        val view = ds.view
        val buttonId = ds.buttonId
        val placedButton = Ref.ObjectRef<View?>()
        val parent = view.parent as? ViewGroup
        val removeDragView = DragEndAction(ds, parent, behavior, 2)
        val animListener = DragAnimListener(placedButton, ds, removeDragView, behavior, 0)
        // onLongClick ignores new drags while this flag is set.
        behavior.animating = true
        ds.animation?.cancel()

        // Drop slot bounds in the dragging container coordinates, if any
        var targetRect: RectF? = null
        // Slot bounds are shifted by the drop origin and the layout scroll; subtracting ds.offset
        // below turns them into the drag view's translation space.
        val target = behavior.buttonsLayout
        if (target != null) {
          val buttonsLayout = target as SubAAButtonsLayout
          val dropState = buttonsLayout.dropState
          if (dropState != null) {
            val slot = dropState.slot
            if (slot != null) {
              val rect = RectF(slot.bounds)
              val origin = dropState.origin
              rect.offset(origin.x, origin.y)
              rect.offset(-buttonsLayout.scrollX.toFloat(), -buttonsLayout.scrollY.toFloat())
              targetRect = rect
            }
          }
        }

        // Example: bounds (0,0,100,100), origin (50,200), no scroll and offset (10,20) give the
        // rect (40,180,140,280). A 120x120 view then moves to toX = 90-60 = 30 and toY = 230-60 =
        // 170.
        if (targetRect != null && !targetRect.isEmpty) {
          val offset = ds.offset
          targetRect.offset(-offset.x, -offset.y)
          val toX = targetRect.centerX() - view.width / 2
          val toY = targetRect.centerY() - view.height / 2
          TranslateAnimation(view, toX, toY, animListener).start(200)
          ScaleAnimation(view, 1.0f).start(200)

          var placed: Button? = null
          val target1 = behavior.buttonsLayout
          if (target1 != null) {
            val buttonsLayout = target1 as SubAAButtonsLayout
            val buttons = buttonsLayout.buttons
            // Views that are not buttons have buttonId -1, so nothing is placed for them and only
            // the drag view animates.
            if (buttonId != -1) {
              val dropState = buttonsLayout.dropState
              if (dropState != null) {
                val slot = dropState.slot
                if (slot != null) {
                  val index = slot.index
                  val existing = buttons.getOrNull(index)
                  // A different button already in the target slot is dropped from the view tree.
                  if (existing != null && existing.buttonId() != buttonId) {
                    buttonsLayout.removeView(existing as View)
                  }
                  // A button with the same id already in the layout is moved: its old index is set
                  // to null, so one id never sits in two slots.
                  placed = buttons.firstOrNull { it != null && it.buttonId() == buttonId }
                  if (placed != null) {
                    val i = buttons.indexOf(placed)
                    if (i != -1) {
                      buttons[i] = null
                    }
                  } else {
                    try {
                      placed = ButtonFactory.create(buttonId, buttonsLayout, buttonsLayout, true) as Button
                    } catch (e: Throwable) {
                      Log.e("SubAAButtonsLayout", "", e)
                    }
                  }
                  // Pads the list with nulls so that assigning to index cannot go out of range.
                  while (buttons.size <= index) {
                    buttons.add(null)
                  }
                  buttons[index] = placed
                  buttonsLayout.requestLayout()
                }
              }
            }
          }

          val placedView = placed as? View
          // The placed view starts hidden and is handed to the animation listener through
          // placedButton; it is also armed so it can be dragged again.
          placedButton.element = placedView
          if (placedView != null) {
            placedView.alpha = 0f
            behavior.armLongClick(placedView, placedView)
          }
        } else if (ds.ignoreContainer) {
          // Palette drags with no slot just return the copy to where it was picked up.
          TranslateAnimation(view, ds.startX, ds.startY, animListener).start(200)
        } else {
          // A layout button dropped outside any slot is taken out of the layout by its id.
          ShimAlphaAnimation(view, 0f, animListener).start(100)
          val target1 = behavior.buttonsLayout
          if (target1 != null) {
            val buttonsLayout = target1 as SubAAButtonsLayout
            val buttons = buttonsLayout.buttons
            val index = buttons.indexOfFirst { it != null && it.buttonId() == buttonId }
            if (index != -1) {
              val removed = buttons[index]
              buttons[index] = null
              if (removed != null) {
                buttonsLayout.removeView(removed as View)
              }
            }
          }
        }
        // Clearing the session makes later onTouch calls return early and lets finishDrag run
        // again without effect.
        behavior.dragState = null
      }

      val target = behavior.buttonsLayout
      if (target != null) {
        val buttonsLayout = target as SubAAButtonsLayout
        buttonsLayout.onDragEnd()
        val dropState = buttonsLayout.dropState
        if (dropState != null) {
          val slot = dropState.slot
          // The slot reference is dropped after unhighlighting, so the next drag starts with no
          // chosen slot.
          if (slot != null) {
            slot.highlighted = false
            buttonsLayout.invalidate()
            val dropState1 = buttonsLayout.dropState
            if (dropState1 != null) {
              dropState1.slot = null
            }
          }
        }
      }
    }
  }

  private val host: FastLayout
  /**
   * Resource ids of the buttons offered in the palette, read from the attribute array.
   */
  private val draggableIds = DraggableIds()

  /**
   * Palette buttons keyed by buttonId, used to dim the palette entry of a button already in the
   * layout.
   */
  private val savedViews = SavedViews()
  private var draggingContainerId: Int = 0
  private var draggingTargetId: Int = 0
  private var containerStyle = 0
  private var buttonStyle = 0


  private var msgBus: MsgBus = MsgBus.NONE

  private var stateBus: StateBus? = null


  /**
   * Non-null only between startDrag and finishDrag.
   */
  private var dragState: DragSession? = null
  /**
   * Ancestor that receives the drag view and its touches; the host itself if no matching ancestor
   * is found.
   */
  private var draggingContainer: FastLayout? = null

  private var hintShown = false
  private var animating = false

  /**
   * Target buttons layout; the code casts it to SubAAButtonsLayout wherever it is used.
   */
  private var buttonsLayout: LayoutListener? = null

  /**
   * Palette views are built only on the first attach; later attaches only look up the container
   * and target again and resubscribe.
   */
  private var initialized = false

  init {
    this.host = host as FastLayout

    // Parse attrs

    val a = context.obtainStyledAttributes(attrs, Attrs.DraggableSourceBehavior, defStyleAttr, defStyleRes)

    // An attribute that is not set gives -1, which later skips the container and target lookups.
    draggingContainerId = a.getResourceId(3, -1)
    draggingTargetId = a.getResourceId(4, -1)
    containerStyle = a.getResourceId(0, -1)
    buttonStyle = a.getResourceId(1, -1)
    val draggableIdsId = a.getResourceId(2, -1)
    // Entries that are theme attributes are resolved through the theme, null entries are skipped,
    // and all others are read as plain resource ids.
    if (draggableIdsId != -1 && draggableIdsId != 0) {
      val typedArray = a.resources.obtainTypedArray(draggableIdsId)
      if (typedArray != null) {
        val theme = this.host.context.theme
        for (i in 0 until typedArray.length()) {
          var id = -1
          when (typedArray.getType(i)) {
            TypedValue.TYPE_ATTRIBUTE -> {
              val tv = typedArray.peekValue(i)
              // Deref attr to get the resource id
              theme.resolveAttribute(tv.data, tv, true)
              id = tv.resourceId
            }

            TypedValue.TYPE_NULL -> {}

            else -> id = typedArray.getResourceId(i, -1)
          }
          if (id != -1) {
            draggableIds.add(id)
          }
        }
        typedArray.recycle()
      }
    }

    a.recycle()

    // All view setup waits for attach, because the ancestors are not reachable before that.
    this.host.addOnAttachStateChangeListener(this)
  }

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    // Never intercepts, dragging is handled in onTouch
    return false
  }

  /**
   * Makes longClickView start a drag on long press and stops view from taking plain clicks. The
   * first ClickableMemo is kept, so calling this twice still lets restoreButtons return the
   * original flags.
   */
  fun armLongClick(view: View, longClickView: View) {
    if (view is Button) {
      view.setDragging(true)
    }
    // Remember the original clickable state once, so it can be restored later
    val memo = view.getTag(R.id._clickable_memo) as? ClickableMemo
    if (memo == null) {
      view.setTag(R.id._clickable_memo, ClickableMemo(view.isClickable, view.isLongClickable))
    }
    view.isClickable = false
    // When view and longClickView differ, as with a palette button inside its container, only the
    // container keeps long-click.
    if (view != longClickView) {
      view.isLongClickable = false
    }
    longClickView.isLongClickable = true
    longClickView.setOnLongClickListener(this)
  }

  /**
   * An end-of-edit command restores all buttons. A change of the small-buttons state moves a scene
   * host to or from scene_small, using scene 0 for the normal size, and animates only when the
   * current scene differs.
   */
  override fun onBusMsg(bus: MsgBus, msg: Int, arg1: Int, arg2: Int, obj: Any?) {
    if (msg == R.id.cmd_gui_end_button_edit) {
      restoreButtons()
    } else if (msg == R.id.state_small_buttons) {
      val small = stateBus != null && stateBus!!.getBooleanState(R.id.state_small_buttons)

      val host = host as? SceneFastLayout
      if (host != null) {
        val transition = host.transition
        val isSmallScene = transition.currentScene == R.id.scene_small
        if (isSmallScene != small) {
          val scene = if (small) R.id.scene_small else 0
          transition.reset(false, false)
          transition.pendingApply = true
          transition.setScene(scene, false, false, -1, -1, false)
          transition.runTransition(true, AnimTimeHelper.calcAnimTime(0.5f, true), null)
        }
      }
    }
  }

  /**
   * The hint is posted only on the first long click of this behavior.
   */
  override fun onLongClick(v: View): Boolean {
    // Show the hint popup once
    if (!hintShown) {
      hintShown = true

      val filter = LayoutFilter(0)
      val p = AUtils.findAncestor(host, filter) as FastLayout?
      val hint = p?.findChildView(R.id.hint)
      if (hint != null) {
        hint.postDelayed(HintRunnable(hint, 1), 0)
      }
    }

    // Palette containers drag their first child and leave the container in place to be faded.
    // Layout buttons drag themselves and hide their own view.
    if (!animating) {
      if (v is FastLayout && v.id == R.id._dragged_container) {
        val button = v.getChildAt(0) ?: throw IndexOutOfBoundsException("Index: 0, Size: " + v.childCount)
        startDrag(button, v, false, true)
        return true
      } else if (v is Button) {
        startDrag(v, v, true, false)
        return true
      }
    }
    return false
  }

  override fun onTouch(v: View, e: MotionEvent): Boolean {
    // With no session, touches are still consumed, so the container gets none of them while this
    // listener is set.
    val ds = dragState ?: return true

    when (e.getActionMasked()) {
      MotionEvent.ACTION_MOVE -> {
        // The first move only records the touch origin; later moves shift the drag view by the
        // distance from it.
        if (!ds.started) {
          ds.started = true
          ds.touchX = e.x
          ds.touchY = e.y
          return true
        }

        // Example: start 30, origin 100, touch now at 140 gives dx = -40 and newX = 70.
        val dx = ds.touchX - e.x
        val dy = ds.touchY - e.y
        val newX = ds.startX - dx
        val newY = ds.startY - dy
        val view = ds.view

        view.translationX = newX
        view.translationY = newY

        // Adding the offset back puts the reported rectangle in the same space as the layout's
        // slot bounds.
        val nx = newX + ds.offset.x
        val ny = newY + ds.offset.y

        val buttonsLayout = this.buttonsLayout
        if (buttonsLayout != null) {
          (buttonsLayout as SubAAButtonsLayout).onDragMove(nx, ny, nx + view.width, ny + view.height)
        }

        return true
      }

      // Lifting or cancelling the touch ends the drag straight away.
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        finishDrag(this)
        return true
      }
    }
    return true
  }

  override fun onViewAttachedToWindow(v: View) {
    val host = host

    // When a container id is set, the nearest ancestor that passes DraggingContainerFilter is used
    // if it is a FastLayout.
    if (this.draggingContainerId != -1) {
      val draggingContainer = AUtils.findAncestor(host, DraggingContainerFilter(0, this))
      if (draggingContainer is FastLayout) {
        this.draggingContainer = draggingContainer
      }
    }

    if (draggingContainer == null) {
      draggingContainer = host // self
    }

    // The target is searched for under the dragging container, not the host. If it is not a
    // LayoutListener, only a warning with its resource name is logged.
    if (draggingTargetId != -1) {
      val draggingTargetId = draggingTargetId
      val draggingContainer = draggingContainer
      val draggingTarget = draggingContainer?.findViewById<View>(draggingTargetId)
      // A target that is also a StateBus gets this behavior as a state subscriber, which is how
      // the small-buttons messages arrive.
      if (draggingTarget is LayoutListener) {
        buttonsLayout = draggingTarget as LayoutListener
        if (draggingTarget is StateBus) {
          (draggingTarget as StateBus).stateMsgBus.subscribe(this)
          stateBus = draggingTarget as StateBus
        }
      } else {
        var id: String? = null

        if (host == null) {
          id = "<null view> 0x${draggingTargetId.toHexString(HexFormat.Default)}"
        } else {
          try {
            id = if ((draggingTargetId == 0) || (draggingTargetId == -1)) {
              "0x${draggingTargetId.toHexString(HexFormat.Default)}"
            } else {
              host.resources.getResourceEntryName(draggingTargetId)
            }
          } catch (th: Throwable) {
            id = "<failed> 0x${draggingTargetId.toHexString(HexFormat.Default)}"
          }
        }
        LogUtils.warn(TAG, "Bad draggingTarget $id")
      }
    }

    if (!initialized) {
      val buttonStyle = buttonStyle // style for the label text view

      val context = host.context

      // Builds the palette: one container with the _dragged_container id per id. A failure removes
      // that container and logs the resource name.
      savedViews.clear()

      val isScenedHost = host is SceneFastLayout
      val sceneHost = host as? SceneFastLayout
      val ids = draggableIds
      for (i in 0 until ids.size) {
        val id = ids.values[i]
        // Ids of 0 or -1 are skipped, so a broken array entry creates no container.
        if (id == -1 || id == 0) continue

        val container = FastLayout(context, null, 0, containerStyle)

        container.setLayoutParams(FastLayoutParams(context, null, 0, containerStyle))
        container.setId(R.id._dragged_container)

        host.addView(container)

        try {
          val button: View
          button = ButtonFactory.create(id, container, sceneHost, true)
          val lp = button.getLayoutParams() as FastLayoutParams
          lp.flags = lp.flags and 0x77FFFF or 0x2000000
          lp.gravity = Gravity.CENTER_HORIZONTAL

          // On a scene host each palette button gets a HostState, reused from its tag or created,
          // and its mode is set.
          if (sceneHost != null) {
            val hostState = button.getTag(R.id.scene_small) as? HostState ?: LogUtils.getOrCreateHost(sceneHost, sceneHost, 0, button, HostFactory(3), 11)
            hostState.setMode(4)
          }

          // The container, not the button, takes long clicks, so onLongClick sees the
          // _dragged_container id.
          armLongClick(button, container)
          // Label from the button content description
          val name = button.contentDescription

          if (name != null && name.isNotEmpty()) {
            val textView = FastTextView(context, null, 0, buttonStyle)
            textView.setLayoutParams(FastLayoutParams(context, null, 0, buttonStyle))
            textView.setText(name)
            container.addView(textView)
          }

          // The cast assumes ButtonFactory returned a Button; if not, the catch below removes the
          // container.
          savedViews.put((button as Button).buttonId(), button)

        } catch (th: Throwable) {
          host.removeView(container)

          var resName: String? = null
          // Try get name for debugging
          try {
            resName = if ((id == 0) || (id == -1)) {
              "0x${id.toHexString(HexFormat.Default)}"
            } else {
              host.resources.getResourceEntryName(id)
            }
          } catch (th2: Throwable) {
            resName = "<failed> 0x${id.toHexString(HexFormat.Default)}"
          }

          Log.e(TAG, "FAIL resId=$resName", th)
        }
      }

      // Propagate buttons style if supported
      if ((stateBus != null && stateBus!!.getBooleanState(R.id.state_small_buttons) == true) && isScenedHost) {
        // Palette buttons created while the small state is on jump to scene_small with no
        // transition.
        val transition = (host as SceneFastLayout).transition
        transition.setSceneImmediate(R.id.scene_small)
      }


      // Buttons already in the layout become draggable, and their palette entries are dimmed to
      // 0.25 to show they are in use.
      val buttonsLayout = this.buttonsLayout
      if (buttonsLayout != null) {
        val buttons = (buttonsLayout as SubAAButtonsLayout).getNonNullButtons()
        for (button in buttons) {
          if (button is View) {
            armLongClick(button as View, button)

            val dragButton = savedViews.get(button.buttonId()) as Button?
            if (dragButton != null) {
              val container = (dragButton as View).parent as View
              container.alpha = 0.25f
            }
          } else {
            LogUtils.warn(TAG, "!View button=$button")
          }
        }
      }

      initialized = true
    }

    // Subscribing on each attach pairs with the unsubscribe on detach.
    msgBus = MsgBusHelper.subscribeOrNoop(v.context, msgBus, R.id.bus_gui, this)
  }

  /**
   * Ends any drag and restores clickability before dropping both bus subscriptions.
   */
  override fun onViewDetachedFromWindow(v: View) {
    restoreButtons()

    MsgBusHelper.unsubscribe(msgBus, this)
    msgBus = MsgBus.NONE

    val stateBus = stateBus
    if (stateBus != null) {
      val msgBus = stateBus.getStateMsgBus()
      if (msgBus != null) {
        msgBus.unsubscribe(this)
      }
    }
  }

  /**
   * Undoes armLongClick only for buttons that still carry a memo, then clears it, so calling this
   * again changes nothing.
   */
  fun restoreButtons() {
    finishDrag(this)

    val buttonsLayout = this.buttonsLayout
    if (buttonsLayout != null) {
      val buttons = (buttonsLayout as SubAAButtonsLayout).getNonNullButtons()
      for (button in buttons) {
        if (button is View) {
          val map = button.getTag(R.id._clickable_memo) as? ClickableMemo
          if (map != null) {
            button.setOnLongClickListener(null)
            button.setClickable(map.clickable)
            button.setLongClickable(map.longClickable)
            button.setTag(R.id._clickable_memo, null)
            if (button is Button) (button as Button).setDragging(false)
          }
        } else {
          LogUtils.warn(TAG, "!View button=$button")
        }
      }
    }
  }

  /**
   * Starts a drag only if a dragging container exists and the source can be captured as a bitmap;
   * either failure returns before any state changes.
   */
  fun startDrag(sourceView: View, container: View?, armLongClick: Boolean, ignoreContainer: Boolean) {
    val draggingContainer = draggingContainer
    if (draggingContainer == null) {
      LogUtils.warn(TAG, "!draggingContainer")
      return
    }

    val bitmap: Bitmap
    try {
      bitmap = ViewCapture.capture(sourceView)
    } catch (e: Exception) {
      Log.e(TAG, "", e)
      return
    }

    val pos = PointF()
    AUtils.getPosition(sourceView, pos)
    val pos2 = PointF()
    AUtils.getPosition(draggingContainer, pos2)

    // Calc. position by calculating difference between global and draggable parent positions

    val x = pos.x - pos2.x
    // The copy is positioned relative to the dragging container; that container's position is kept
    // as the session offset.
    val y = pos.y - pos2.y

    val host = host
    // DragView represents bitmap of the view we just dragged, it is the same size as original view
    val dragView = DragView(host.context)

    val lp = FastLayoutParams(bitmap.width, bitmap.height)
    // Set gravity to top left for simple addressing with translationX/Y
    lp.gravity = Gravity.TOP or Gravity.LEFT
    dragView.setLayoutParams(lp)

    dragView.setTranslationX(x)
    dragView.setTranslationY(y)
    val res = host.resources
    dragView.setBackground(
      BitmapDrawable(
        res, bitmap
      )
    )

    val buttonId = if (sourceView is Button) (sourceView as Button).buttonId() else -1

    // The session is stored before the container starts routing touches to onTouch.
    val lds = DragSession(sourceView, ignoreContainer, dragView, x, y, pos2, buttonId)

    dragState = lds
    // The copy grows to 1.2x on pickup; finishDrag scales it back to 1.0 when it drops on a slot.
    val anim = ScaleAnimation(dragView, 1.2f)
    anim.startFull(200, true, 0.0)
    lds.animation = anim

    // Cancel existing touch tracking on parent
    val cancelEvent = MotionEvent.obtain(
      SystemClock.uptimeMillis(),
      SystemClock.uptimeMillis(),
      MotionEvent.ACTION_CANCEL,
      0f,
      0f,
      0
    )
    // A synthetic cancel makes the container drop any gesture it was tracking before this listener
    // takes over.
    draggingContainer.dispatchTouchEvent(cancelEvent)
    cancelEvent.recycle()
    // Ask the parent of us and up the tree to not intercept events
    draggingContainer.requestDisallowInterceptTouchEvent(true)
    // The owner is cleared and the listener removed in finishDrag.
    draggingContainer.dragOwner = this

    draggingContainer.setOnTouchListener(this)
    draggingContainer.addView(dragView)

    // A dragged layout button hides its own view at once, while a palette entry fades to 0.25
    // because it stays in the palette.
    if (container != null) {
      if (armLongClick) {
        container.alpha = 0f
      } else {
        ShimAlphaAnimation(container, 0.25f, null).start(250)
      }
    }
  }
}
