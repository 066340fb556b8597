/*
 * Sets up the same layout wiring as the plain scrolling behaviour and adds bus messaging, with
 * attributes naming a state bus, a message id, a state id and a command id, and optionally
 * overriding the controller's settle and fling durations. Each attach subscribes to the message
 * bus and scrolls to the index held in the state bus. A message carrying msgId scrolls to its
 * index, and a drag that settles posts cmdId with the final index. Detaching unsubscribes.
 */
package com.lanvobex.widget.base

import support.BehaviorCallbacks
import support.ScrollBehaviorBase2
import support.ScrollerController
import common.StyleableAttrs

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper

class BusAAScrollingBehavior @SuppressLint("ClickableViewAccessibility") constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int,
    layout: View
) : ScrollBehaviorBase2(layout as FastLayout), BehaviorCallbacks, MsgBusSubscriber, View.OnAttachStateChangeListener {

    /**
     * Both buses stay EMPTY unless the attributes name a state bus that fromContextMainTh finds,
     * so the calls made on them need no null check.
     */
    @JvmField var stateBus: StateBus = StateBus.EMPTY
    @JvmField var msgBus: MsgBus = MsgBus.EMPTY

    @JvmField val msgId: Int
    @JvmField val stateId: Int
    @JvmField val cmdId: Int

    init {
        val fastLayout = layout as FastLayout

        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.BusAAScrollingBehavior, defStyleAttr, defStyleRes)

        applyAttrs(a, 8)
        val stateBusId = a.getResourceId(3, -1)
        msgId = a.getResourceId(1, -1)
        stateId = a.getResourceId(2, -1)
        // cmdId defaults to 0, which onScrollSettled treats as nothing to post; the other ids
        // default to -1.
        cmdId = a.getResourceId(7, 0)

        // Attribute values are milliseconds, scaled to seconds; for example 250 becomes 0.25.
        if(a.hasValue(4)) {
            (scrollerHolder.controller as ScrollerController).settleDuration = a.getInteger(4, 0) * .001f // ms -> sec
        }
        if(a.hasValue(5)) {
            (scrollerHolder.controller as ScrollerController).flingDuration = a.getInteger(5, 0) * .001f // ms -> sec
        }

        color = a.getColor(0, 0xFF_00_00_00.toInt())

        a.recycle()

        fastLayout.touchInterceptor = this
        fastLayout.setOnTouchListener(this)
        fastLayout.addOnLayoutChangeListener(this)
        fastLayout.decorator = this
        fastLayout.scrollHost = this
        fastLayout.addOnAttachStateChangeListener(this)

        setScrollMode(0)

        // Only the lookup happens here; subscribing waits for onViewAttachedToWindow.
        if (stateBusId != -1) {
            stateBus = StateBusHelper.fromContextMainTh(context, stateBusId) ?: StateBus.EMPTY
            msgBus = stateBus.getStateMsgBus()

        }
    }

    override fun onScrollSettled(scrollState: Int, byDrag: Boolean): Boolean {
        // Posts only when a drag came to rest in state 0 and a command id is set; it returns true
        // in every case.
        if (byDrag && scrollState == 0 && cmdId != 0) {
            msgBus.post(this, cmdId, currentIndex, 0, null)
        }
        return true
    }

    fun scrollToIndex(newIndex: Int) {
        // Indices outside 0 until itemCount are ignored, including the -1 default; with itemCount
        // 5 only 0 to 4 move the layout.
        if (newIndex == currentIndex) return

        if (newIndex >= 0 && newIndex < ( itemCount)) {
            layout.let {
                // Animates only when the layout is laid out and shown; otherwise it jumps to the
                // index without animation.
                if (it.isLaidOut && it.isShown) {
                    (scrollerHolder.controller as ScrollerController).scrollTo(newIndex, this)
                } else {
                    scrollToImmediate(newIndex)
                }
            }
        }
    }

    override fun onBusMsg(bus: MsgBus, id: Int, msg: Int, arg1: Int, obj: Any?) {
        // The msg argument carries the target index, and -1 is ignored.
        if (id == msgId && msg != -1) {
            scrollToIndex(msg)
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        if(msgBus != MsgBus.EMPTY) msgBus.subscribe(this)

        // Re-syncs to the stored index on each attach; when that index already equals currentIndex
        // nothing happens.
        scrollToIndex(stateBus.getIntState(stateId))
    }

    override fun onViewDetachedFromWindow(v: View) {
        if(msgBus != MsgBus.EMPTY) msgBus.unsubscribe(this)
    }
}
