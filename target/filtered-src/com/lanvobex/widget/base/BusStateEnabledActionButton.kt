package com.lanvobex.widget.base

import _u5c5.StateHelper

import android.content.Context
import android.util.AttributeSet

class BusStateEnabledActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : BusActionButton(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Owns the state bus id and subscription; this class keeps no bus fields of its own.
     */
    @JvmField val stateHelper = StateHelper(context, attrs, defStyleAttr, defStyleRes, this)

    override fun setStateBusId(busId: Int) {
        stateHelper.setStateBusId(busId)
    }

    override fun getStateBusId(): Int = stateHelper.stateBusId

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribes after the base attach and unsubscribes before the base detach, so the base
        // view stays fully attached while subscribed.
        stateHelper.subscribe()
    }

    override fun onDetachedFromWindow() {
        stateHelper.unsubscribe()
        super.onDetachedFromWindow()
    }
}
