package com.lanvobex.widget.player

import common.AppState
import common.AttrReader
import common.DspControl
import common.StyleableAttrs

import android.content.Context
import android.util.AttributeSet

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.base.FastCheckBox

/**
 * Checkbox bound to one boolean DSP parameter. It reads the value from the DSP state bus and posts
 * user changes to the DSP command bus.
 */
public open class DSPCheckBox @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
     defStyleAttr: Int = 0, defStyleRes: Int = 0,
): FastCheckBox(context, attrs, defStyleAttr, defStyleRes), DspControl, MsgBusSubscriber {

  public var boolParamId: Int = 0

  public val enableParamId: Int
  public val clickTag: String?
  public val longClickToggle: Boolean

  public val toastMessage: String?
  public var toastPrefix: String? = null
  public var toastParam: Int = 0
  public val stateStringId: Int

  public val clickParamId: Int
  public var clickBusId: Int = 0

  public var longClickParamId: Int = 0
  public var longClickBusId: Int = 0
  public var longClickString: String?

  public var ignoreStateChange = false

  public var refreshMsgId = 0

  public var dspMsgBus: MsgBus = MsgBus.EMPTY
  public var dspStateBus: StateBus = StateBus.EMPTY

  public var guiStateBus: StateBus? = null

  init {
    val a = context.obtainStyledAttributes(attrs, StyleableAttrs.DSPCheckBox, defStyleAttr, defStyleRes)
    boolParamId = a.getResourceId(0, 0)
    enableParamId = a.getResourceId(2, 0)
    refreshMsgId = a.getResourceId(1, 0)

    clickParamId = a.getResourceId(8, 0)
    // A click parameter and a long-click parameter exclude each other. The long-click parameter is
    // only read when no click parameter is set.
    if (clickParamId != 0) {
      clickBusId = a.getResourceId(9, 0)
      isLongClickable = true
    } else {
      longClickParamId = a.getResourceId(3, 0)
      if (longClickParamId != 0) {
        // Long-click messages go to the DSP command bus unless a bus is given.
        longClickBusId = a.getResourceId(11, R.id.bus_dsp_cmd)
        isLongClickable = true
      }
    }

    longClickString = a.getString(6)
    toastMessage = a.getString(4)
    // The prefix and toast parameter are only read when a toast message is set. A state-string
    // toast without a message gets no prefix and parameter 0.
    if (toastMessage != null) {
      toastPrefix = a.getString(5)
      toastParam = a.getResourceId(10, 0)
    }
    stateStringId = a.getResourceId(13, 0)

    clickTag = a.getString(7)
    longClickToggle = a.getBoolean(12, false)

    a.recycle()
  }

  final override fun dispatchCheckedChanged(checked: Boolean, fromJava: Boolean) {
    super.dispatchCheckedChanged(checked, fromJava)
    // Only changes flagged fromJava are posted. State-bus updates pass false, so they are never
    // echoed back as commands.
    if (fromJava) {
      val cmdBus = MsgBusHelper.fromContextOrThrow(context, R.id.bus_dsp_cmd)
      cmdBus.post(this, R.id.cmd_dsp_set_param, boolParamId, if (checked) 1 else 0, null)
    }
  }

  final override fun setCheckedInternal(checked: Boolean, fromJava: Boolean) {
    // While set, every checked change is dropped. performClick sets it so the toggle done by
    // super.performClick has no effect.
    if (ignoreStateChange) return
    super.setCheckedInternal(checked, fromJava)
  }

  fun showToast() {
    val prefix = toastPrefix

    // Either a single text, or prefix and text as an array
    var toastTxt: Any? = null
    // A non-empty state string from the DSP state bus takes priority. An empty or missing one
    // falls back to toastMessage.
    val stateStringId = stateStringId
    if (stateStringId != 0) {
      val stateString = dspStateBus.getStringState(stateStringId)
      if (stateString != null && stateString.isNotEmpty()) {
        toastTxt = if (prefix != null) {
          arrayOf<CharSequence>(prefix, stateString)
        } else {
          stateString
        }
      }
    }
    if (toastTxt == null) {
      val toastMessage = toastMessage
      if (toastMessage != null && toastMessage.isNotEmpty()) {
        toastTxt = if (prefix != null) {
          arrayOf<CharSequence>(prefix, toastMessage)
        } else {
          toastMessage
        }
      }
    }
    if (toastTxt != null) {
      val cmdBus = MsgBusHelper.fromContextOrThrow(context, R.id.bus_gui)
      cmdBus.post(this, R.id.cmd_gui_show_toast, toastParam, 0, toastTxt)
    }
  }

  fun applyState(stateBus: StateBus) {
         // inherit "enable" state from the DSP state bus
    if (enableParamId != 0) isEnabled = stateBus.getBooleanState(enableParamId)
    // Passes false so applying bus state never posts a set-param command.
    setCheckedInternal(stateBus.getBooleanState(boolParamId), false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val context = context
    dspMsgBus = MsgBusHelper.fromContextSubscribe(context, R.id.bus_dsp, this)
    dspStateBus = StateBusHelper.fromContextOrThrow(context, R.id.bus_dsp)

    // Syncs with the current DSP state right away rather than waiting for the next bus message.
    applyState(dspStateBus)
  }

  override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) {

    if (what == refreshMsgId) {
      applyState(dspStateBus)
      return
    }

    if (what == R.id.msg_dsp_started) {
      applyState(dspStateBus)
      return
    }

    if (what == R.id.msg_dsp_boolean_param) {
      if (arg1 == boolParamId) {
        val newVal = arg2 == 1
        if (newVal != this.checked) setCheckedInternal(newVal, false) // do NOT touch DSPBus on this "change"
      }

      // Not an else branch: one message may update both the checked and the enabled state if the
      // ids are equal.
      val enableParamId = enableParamId
      if (enableParamId != 0) {
        if (arg1 == enableParamId) {
          isEnabled = arg2 == 1
        }
      }
    }
  }

  override fun onDetachedFromWindow() {
    dspMsgBus.unsubscribe(this)
    // Replaced with EMPTY so later posts from performClick do not reach the bus this view has
    // left.
    dspMsgBus = MsgBus.EMPTY
    dspStateBus = StateBus.EMPTY

    super.onDetachedFromWindow()
  }

  final override fun performClick(): Boolean {
    val context = context
    // Cached lazily. A null lookup is not cached, so it is retried on the next click.
    var guiStateBus = this.guiStateBus
    if (guiStateBus == null) {
      guiStateBus = StateBusHelper.fromContextMainTh(context, R.id.bus_gui)
      this.guiStateBus = guiStateBus
    }
    // Clicks during navigation animation are refused and not reported as handled.
    if (guiStateBus != null && guiStateBus.getBooleanState(R.id.state_gui_nav_animating)) {
      return false
    }

    // A suppressed click still counts as handled, so nothing else reacts to it.
    if (clickSuppressed) return true

    val clickParamId = clickParamId
    if (clickParamId != 0) {
      ignoreStateChange = true
    }

    val clickTag = clickTag
    val tagHandled = if (clickTag != null && clickTag.isNotEmpty()) {
      AppState.handleClickTag(this, clickTag)
    } else false

    val result = super.performClick()

    // The click parameter is posted both to the configured bus and to the DSP bus. The checkbox
    // itself stays unchanged.
    if (clickParamId != 0) {
      ignoreStateChange = false
      val clickBusId = clickBusId
      MsgBusHelper.fromContextOrThrow(context, clickBusId)
        .post(this, clickParamId, 0, 0, null)
      dspMsgBus.post(this, clickParamId, 0, 0, null)
    } else {
      // Toast only when the click left it checked and no click tag consumed it.
      if (checked && !tagHandled) {
        showToast()
      }
    }
    return result
  }

  final override fun performLongClick(): Boolean {
    val context = context
    var guiStateBus = guiStateBus
    if (guiStateBus == null) {
      guiStateBus = StateBusHelper.fromContextMainTh(context, R.id.bus_gui)
      this.guiStateBus = guiStateBus
    }
    return if (guiStateBus == null || !guiStateBus.getBooleanState(R.id.state_gui_nav_animating)) {
      var handled = false
      if (!clickSuppressed) {
        if (clickParamId != 0) {
          // Long click does the toggle here, with fromJava true, unlike applyState.
          setCheckedInternal(!checked, true)
          // Reads checked after the toggle, so the toast shows only when switching on.
          if (checked) showToast()
          handled = true
        } else {
          if (longClickParamId != 0) {
            val longClickBusId = longClickBusId
            MsgBusHelper.fromContextOrThrow(context, longClickBusId)
              .post(this, longClickParamId, 0, 0, longClickString)
            AttrReader.hapticFeedback(this, 1)
            handled = true
          }
        }
      }
      // super.performLongClick always runs. The result is true if either it or this code handled
      // the press.
      super.performLongClick() || handled
    } else false
  }
}
