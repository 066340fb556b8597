package com.lanvobex.widget.player

import common.GainBuffer
import common.LimiterRunnable

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper

import java.nio.ByteBuffer

import com.lanvobex.audioplayer.R

// DSP checkbox with an extra drawable state for the active output limiter.
class LimiterDSPCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0, defStyleRes: Int = 0
): DSPCheckBox(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Refreshed when polling starts and on pipeline start/stop; cleared when polling stops.
     */
    var stateBlob: ByteBuffer? = null;
    var presendationLatency: Int = 0;
    var frameCounter: Int = 0
    var limiting: Boolean = false;
    var polling: Boolean = false;
    var normalDrawableState: IntArray? = null;
    var limitingDrawableState: IntArray? = null;

    var stateBus: StateBus = StateBus.EMPTY;
    var msgBus: MsgBus = MsgBus.EMPTY;


    val gainBuffer: GainBuffer = GainBuffer(1);

    val pollIntervalMs = 100L;
    /**
     * Integer division: 150 / 100 = 1. A 200 ms interval would give 0, so coerceAtLeast(1) keeps
     * the divisor at 1 or more.
     */
    val pollDivisor = (150 / pollIntervalMs).toInt().coerceAtLeast(1);


    override fun refreshDrawableState() {
        normalDrawableState = null;
        limitingDrawableState = null;
        super.refreshDrawableState();
    }

    /**
     * Only extraSpace 0 results are cached, one array for each limiting state.
     * refreshDrawableState drops both caches.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        if(extraSpace != 0) {
            return buildDrawableState(extraSpace);
        }
        return if(limiting) limitingDrawableState ?: buildDrawableState(0).also { limitingDrawableState = it} else
            normalDrawableState ?: buildDrawableState(0).also { normalDrawableState = it };
    }

    fun buildDrawableState(extraSpace: Int): IntArray {
        if(!limiting) {
            return super.onCreateDrawableState(extraSpace);
        }
        // Asks the superclass for one slot more than requested so state_limiting fits.
        val ds = super.onCreateDrawableState(extraSpace + 1);
        ds[ds.size - 2] = R.attr.state_limiting;
        return ds;
    }

    override fun onBusMsg(bus: MsgBus, msgId: Int, flags: Int, time: Int, arg: Any?) {
        super.onBusMsg(bus, msgId, flags, time, arg)

        when(msgId) {
            R.id.msg_pipeline_started, R.id.msg_pipeline_stopped -> {
                refreshState()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow();

        updatePolling();
    }

    override fun onDetachedFromWindow() {
        stopPolling()

        super.onDetachedFromWindow();
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility);
        val visibilityRunnable = this.visibilityRunnable;
        // Removing the pending runnable first means a burst of visibility changes leads to a
        // single run.
        removeCallbacks(visibilityRunnable);
        post(visibilityRunnable);
    }

    fun refreshState() {
        stateBlob = stateBus.getObjectState(R.id.state_player_direct_state_blob) as ByteBuffer?;
        presendationLatency = stateBus.getIntState(R.id.state_player_total_presendation_latency);

        // Gain history goes back to unity (1f) and index 0, so values from an earlier pipeline are
        // not carried over.
        gainBuffer.values.fill(1f);
        gainBuffer.index = 0;

        frameCounter = 0;
    }

    fun updatePolling() {
        if(isShown) {
            startPolling();
        } else {
            stopPolling();
        }
    }

    private fun startPolling() {
        // The polling flag means repeated starts and stops have no effect. Buses are looked up
        // only while stateBus is EMPTY.
        if(polling) {
            return;
        }
        polling = true;

        val c = context;
        if(stateBus == StateBus.EMPTY) {
            stateBus = StateBusHelper.fromContextOrThrow(c, R.id.bus_player);
            msgBus = MsgBusHelper.fromContextAndSubscribe(c, R.id.bus_player, this);
        }

        refreshState();
        postDelayed(pollRunnable, pollIntervalMs)
    }

    fun stopPolling() {
        if(!polling) {
            return;
        }
        polling = false;

        removeCallbacks(pollRunnable);
        removeCallbacks(visibilityRunnable);

        msgBus.unsubscribe(this)
        msgBus = MsgBus.EMPTY;

        stateBus = StateBus.EMPTY;
        stateBlob = null;

        frameCounter = 0;

        // Clears the limiting state so a hidden or detached view falls back to the normal drawable
        // state.
        setLimiting(false);
    }


    fun setLimiting(limiting: Boolean) {
        if(limiting != this.limiting) {
            this.limiting = limiting;
            // Calls the superclass directly so the cached arrays survive; this override's
            // refreshDrawableState would discard them.
            super.refreshDrawableState();
        }
    }

    companion object {
        val limitingDefault = 0;
    }


    val pollRunnable = LimiterRunnable(this, 0)

    val visibilityRunnable = LimiterRunnable(this, 1)
}
