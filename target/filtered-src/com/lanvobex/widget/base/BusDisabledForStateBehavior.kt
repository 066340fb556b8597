package com.lanvobex.widget.base

import common.AnchorHost
import common.BehaviorCallbacks
import common.ExtendedEnabledView
import common.HasVisibility
import common.StateBusProvider
import common.StyleableAttrs

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.player.EqPresetPopupListLayout

/**
  * Disables view (via enabled state) if certain state in a bus is true.
  */
open class BusDisabledForStateBehavior(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
   defStyleTail: Int, view: View, addListener: Boolean, disabled: Boolean = true
) : BehaviorCallbacks, View.OnAttachStateChangeListener, HasVisibility, MsgBusSubscriber {

   constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleTail: Int, view: View
   ) : this(context, attrs, defStyleAttr, defStyleTail, view, true)

   private val mView: View
   var msgBus: MsgBus = MsgBus.NOOP
   var stateBus: StateBus = StateBus.EMPTY
   private var _stateBusId = -1
   final override var stateBusId: Int
      get() = _stateBusId
      set(stateBusId) {
         // Changing the id drops the old bus. The new one is subscribed now only if attached,
         // otherwise on attach.
         if (stateBusId != this._stateBusId) {
            unsubscribeFromBus()
            this._stateBusId = stateBusId
            if (mView.isAttachedToWindow) subscribeToState()
         }
      }

   var blockStateId: Int = -1
   var altBlockStateId: Int = -1
   var enabledStateId: Int = -1
   var pressedStateId: Int = -1
   var selectedStateId: Int = -1

   init {
      mView = view
      if (disabled) {
         val a = context.obtainStyledAttributes(attrs, StyleableAttrs.BusDisabledForState, defStyleAttr, defStyleTail)
         _stateBusId = a.getResourceId(0, -1)
         // Without a state bus id no other attribute is read, so every state id stays -1.
         if (_stateBusId != -1) {
            blockStateId = a.getResourceId(1, -1)
            if (blockStateId != -1) {
               altBlockStateId = a.getResourceId(2, -1)
            }
            enabledStateId = a.getResourceId(5, -1)
            // Pressed and selected default to the block states, so changes in those states refresh
            // the enabled state.
            pressedStateId = a.getResourceId(3, blockStateId)
            if (pressedStateId != -1) {
               selectedStateId = a.getResourceId(4, altBlockStateId)
            }
         }
         a.recycle()
      }

      if (addListener) view.addOnAttachStateChangeListener(this)
   }

   fun unsubscribeFromBus() {
      if (stateBusId != -1) {
         msgBus.unsubscribe(this)
         msgBus = MsgBus.NOOP
         stateBus = StateBus.EMPTY
      }
   }

   final override fun onBusMsg(bus: MsgBus, cmd: Int, arg1: Int, arg2: Int, data: Any?) {
      // Only pressed or selected state messages refresh, and they do so with reset.
      if (cmd != -1 && (cmd == pressedStateId || cmd == selectedStateId)) updateEnabledState(true)
   }

   final override fun onViewAttachedToWindow(v: View) {
      subscribeToState()
   }

   final override fun onViewDetachedFromWindow(v: View) {
      unsubscribeFromBus()
   }


   final override fun toString(): String {
      return super.toString() + " mView=" + mView
   }


   open fun updateEnabledState(reset: Boolean) {
      val stateBus = stateBus
      // Enabled when no enabled state is set or it is true. Either block state being true forces
      // disabled.
      var enabled = enabledStateId == -1 || stateBus.getBooleanState(enabledStateId)
      if (blockStateId != -1 && stateBus.getBooleanState(blockStateId)) enabled = false
      if (altBlockStateId != -1 && stateBus.getBooleanState(altBlockStateId)) enabled = false
      val v = mView
      if (v is ExtendedEnabledView) {
         v.setEnabledAnimated(enabled, reset)
      } else {
         v.isEnabled = enabled
      }
   }


   fun subscribeToState() {
      // Does nothing while a bus is already held.
      if (msgBus == MsgBus.NOOP) {
         var busId = stateBusId

         // Bus id 0 means: use the id of the anchor view of the enclosing anchor host
         if (busId == 0) {
            val anchorHost = AUtils.findAncestorViewOfClass<AnchorHost?>(mView, AnchorHost::class.java)
            if (anchorHost != null) {
               // This cast assumes the anchor host is an EqPresetPopupListLayout. With no anchor
               // host the id stays 0 and is used as is. With no anchor view it becomes -1 and
               // nothing subscribes.
               val anchorView = (anchorHost as EqPresetPopupListLayout).anchorView
               if (anchorView != null) busId = anchorView.id
               else busId = -1
            }
         }

         if (busId != -1) {
            // Written to the field, not the setter, so storing the resolved id does not
            // unsubscribe and resubscribe.
            _stateBusId = busId
            stateBus = StateBusProvider.get(mView.context).stateBuses().getStateBus(busId)
            // Initial state is applied without reset, before any bus message arrives.
            updateEnabledState(false)

            msgBus = stateBus.stateMsgBus
            msgBus.subscribe(this)
         }
      }
   }
}
