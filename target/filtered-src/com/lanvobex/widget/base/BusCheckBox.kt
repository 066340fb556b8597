package com.lanvobex.widget.base

import common.AttrReader
import common.BusCheckableStateHelper
import common.ErrorLog
import common.HasVisibility

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper

import kotlin.text.HexFormat
import kotlin.text.toHexString

class BusCheckBox @JvmOverloads constructor(
   context: Context,
   attrs: AttributeSet?,
   defStyleAttr: Int = 0,
   defStyleRes: Int = 0,
) : FastCheckBox(context, attrs, defStyleAttr, defStyleRes), HasVisibility {


   private val stateHelper: BusCheckableStateHelper = BusCheckableStateHelper(context, attrs, defStyleAttr, defStyleRes, this)
   override var stateBusId: Int
      get() = stateHelper.stateBusId
      set(value) {
         stateHelper.updateStateBusId(value)
      }

   override fun setCheckedInternal(checked: Boolean, fromUser: Boolean) {
      // A user tap on an already checked box that is not reselectable is ignored, so the box stays
      // checked, as in a radio group.
      if (fromUser && stateHelper.view.isChecked && !stateHelper.reselectable) return
      super.setCheckedInternal(checked, fromUser)
   }

   override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      stateHelper.subscribeToState()
   }

   /**
    * Drops the subscription and clears the state bus so a detached view gets no further bus
    * messages.
    */
   override fun onDetachedFromWindow() {
      val helper = stateHelper
      val bus = helper.msgBus
      if (bus !== MsgBus.NOOP) {
         bus.unsubscribe(helper)
         helper.msgBus = MsgBus.NOOP
      }
      helper.stateBus = null
      super.onDetachedFromWindow()
   }

   @OptIn(ExperimentalStdlibApi::class)
   override fun performClick(): Boolean {
      // A suppressed click reports itself handled without toggling or sending anything.
      if (clickSuppressed) return true
      val wasChecked = isChecked
      val res = super.performClick()
      val checked = isChecked

      val helper = stateHelper
      val v = helper.view

      // Tapping an already checked, non-reselectable box sends nothing.
      if (wasChecked && !helper.reselectable) return res

      var cmd = if (checked) helper.selectedStateId else helper.pressedStateId
      var busToUse = helper.msgBus
      val blockBusId = helper.blockStateId
      // A block state id other than NO_ID, 0 or this view's own bus id sends the message to that
      // other bus.
      if (blockBusId != View.NO_ID && blockBusId != 0 && blockBusId != helper.stateBusId) {
         busToUse = MsgBusHelper.fromContextOrNoop(v.context, blockBusId)
      }

      if (cmd != View.NO_ID && busToUse != MsgBus.NOOP) {
         // checkMode 1/3 applies the flag when checked, 2/4 when unchecked
         val cancelable = helper.checkMode
         // Flags 0x1000/0x2000 set arg1 on checked/unchecked, and 0x4000/0x8000 set arg2, each
         // only if checkMode matches. For example, flags 0x1000, checkMode 1 and checked gives
         // arg1 = 1.
         val cancelFlag = checked && helper.flags and 0x1000 != 0 ||
            !checked && helper.flags and 0x2000 != 0
         val galleryCancelFlag = cancelFlag && (if (cancelable == 1) checked else cancelable == 2 && !checked)
         val horizontalCancelFlag = checked && helper.flags and 0x4000 != 0 ||
            !checked && helper.flags and 0x8000 != 0
         val horizontalCancelable = horizontalCancelFlag && (if (cancelable == 3) checked else cancelable == 4 && !checked)

         busToUse.sendMsg(helper,cmd, if (galleryCancelFlag) 1 else 0, if (horizontalCancelable) 1 else 0, null)
      } else {
         // The resource name lookup can throw, so hex is the fallback for the log.
         val cmdName = try {
            if (cmd != 0 && cmd != View.NO_ID) v.resources.getResourceEntryName(cmd)
            else "0x" + cmd.toHexString(HexFormat.Default)
         } catch (e: Throwable) {
            "<failed> 0x" + cmd.toHexString(HexFormat.Default)
         }
         ErrorLog.e("BusCheckableStateHelper", "handleOnClick FAIL cmd=" + cmdName + " busToUse=" + busToUse)
      }

      return res
   }

   override fun performLongClick(): Boolean  {
      var res = false
      if (!clickSuppressed) {
         val helper = stateHelper
         val v = helper.view
         val cmd = helper.longClickMsgId
         if (cmd != 0) {
            val busId = helper.longClickBusId

            // Unlike the click path, a missing long-click bus throws here instead of being logged.
            MsgBusHelper.fromContextOrThrow(v.context, busId).sendMsg(helper, cmd, 0/*cancel*/, 0, helper.longClickPayload)

            AttrReader.setPressedFlag(v, 1)

            res = true
         }
      }

      // The platform long click always runs; the result is true if either path handled it.
      return super.performLongClick() || res
   }
}
