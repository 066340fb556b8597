package com.lanvobex.widget.player

import common.BehaviorCallbacks
import common.FeatureFlags
import common.LayoutBehavior
import common.LayoutHost
import common.RefreshRunnable
import common.ValueChangeListener

import android.content.Context
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.base.BehaviorLayout
import com.lanvobex.widget.base.FastCheckBox
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.FastTextView

import java.util.Locale

import kotlin.math.roundToInt

class SleepTimerBehavior(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int,
    view: View
) :
    BehaviorCallbacks, View.OnAttachStateChangeListener, ValueChangeListener, LayoutBehavior,
    MsgBusSubscriber {
    val layout: FastLayout
    val stateBus: StateBus
    val titleView: FastTextView
    val valueView: FastTextView
    val playToEnd: FastCheckBox
    val knob: RoundKnob

    val refreshTask = RefreshRunnable(this, 15, view)


    init {
        layout = view as FastLayout

        layout.addOnAttachStateChangeListener(this)

        // The behavior is attached only when the layout is a LayoutHost.
        if (layout is LayoutHost) (layout as BehaviorLayout).behavior = this

        stateBus = StateBusHelper.fromContextMainThOrThrow(context, R.id.bus_player)
        titleView = layout.findViewById(R.id.sleep_timer_title)
        valueView = layout.findViewById(R.id.sleep_timer_value)
        playToEnd = layout.findViewById(R.id.play_to_end)
        knob = layout.findViewById(R.id.round_knob)

        knob.valueListener = this
        // The sweep from 180 to 1620 degrees is 1440 degrees, four full turns.
        knob.startAngle = 180f
        knob.endAngle = 1620f

        // Knob value is minutes / 240, e.g. 90 stored minutes give 0.375.
        knob.setValueAnimated(FeatureFlags.sleepTimerMinutes.value / 240.0, false)
        playToEnd.setCheckedInternal(FeatureFlags.playToEndEnabled.value, false)

        updateLabels()

        stateBus.stateMsgBus.subscribe(this)

        // The first periodic refresh starts 500 ms after construction.
        layout.postDelayed(refreshTask, 500)
    }

    fun updateLabels() {
        val context = layout.context
        val sleepTimer = context.getString(R.string.sleep_timer)
        val seconds = stateBus.getIntState(R.id.state_player_sleep_timer)
        val text = if (seconds > 0) {
            // The long state under the same id is read as a deadline on the uptimeMillis clock. If
            // it is set but already passed, "-:--" is shown.
            val elapsedRealtime = stateBus.getLongState(R.id.state_player_sleep_timer)
            val now = SystemClock.uptimeMillis()
            val time = if (elapsedRealtime > 0) {
                if (elapsedRealtime - now > 0) formatRemaining(elapsedRealtime, now) else
                    "-:--"
            } else {
                // With no deadline, the remaining time is computed from the seconds count, e.g. 90
                // s formats as now + 90000 ms.
                formatRemaining(seconds * 1000L + now, now)

            }
            context.getString(
                R.string.key_colon_value_s_s,
                sleepTimer,
                time.toString().lowercase(Locale.getDefault())
            )
        } else {
            context.getString(
                R.string.key_colon_value_s_s,
                sleepTimer,
                context.getString(R.string.disabled).lowercase(Locale.getDefault())
            )
        }

        titleView.text = text

        // Minutes shown under the knob, e.g. value 0.375 gives 90. A value rounding to 0 shows
        // "disabled".
        val value = (knob.value * 240).roundToInt()
        if (value > 0) valueView.text = context.getString(R.string.d_min, value)
        else valueView.text = context.getString(R.string.disabled)
    }

    override fun handleButtonClick(view: View): Int {
        val id = view.id
        when (id) {
            R.id.button1 -> {
                // arg1 is seconds, e.g. 45 min gives 2700, and 0 turns the timer off. arg2 is the
                // play-to-end flag.
                val value = (knob.value * 240).roundToInt()
                val playToEndChecked = playToEnd.checked
                MsgBusHelper.fromContextOrThrow(layout.context, R.id.bus_player_cmd)
                    .sendMessage(
                        this,
                        R.id.cmd_player_set_sleep_timer,
                        if (value > 0) 60 * value else 0,
                        if (playToEndChecked) 1 else 0, null
                    )
                // The choices are persisted only on button1, after the command is sent.
                FeatureFlags.playToEndEnabled.value = this.playToEnd.checked
                FeatureFlags.sleepTimerMinutes.value = (knob.value * 240).roundToInt()
            }

            // Button3 cancels the timer and keeps the play-to-end flag, but does not change the
            // stored settings.
            R.id.button3 -> MsgBusHelper.fromContextOrThrow(layout.context, R.id.bus_player_cmd)
                .sendMessage(
                    this,
                    R.id.cmd_player_set_sleep_timer,
                    0, if (playToEnd.checked) 1 else 0, null
                )

            // Button2 does nothing itself, yet still notifies and returns 2. Unknown ids return 1
            // with no notify.
            R.id.button2 -> {}
            else -> return 1
        }

        if (layout is BehaviorLayout) (layout as BehaviorLayout).notifyBehaviorChanged()

        return 2
    }

    override fun getDragMode(view: View): Int {
        return 1
    }


    override fun onViewAttachedToWindow(view: View) {
    }

    override fun onViewDetachedFromWindow(view: View) {
        // The listener is removed as well, and attaching does nothing, so a later reattach does
        // not subscribe or refresh again.
        stateBus.stateMsgBus.unsubscribe(this)
        layout.removeCallbacks(refreshTask)
        layout.removeOnAttachStateChangeListener(this)
    }

    override fun onBusMsg(bus: MsgBus, id: Int, arg1: Int, arg2: Int, data: Any?) {
        when (id) {
            R.id.msg_player_sleep_timer -> {
                updateLabels()
            }
        }
    }

    override fun onValueChanged(knob: RoundKnob, value: Double, isFromUser: Boolean) {
        updateLabels()
    }

    override fun onChangesEnded(knob: RoundKnob) {
    }

    fun formatRemaining(elapsedRealtime: Long, now: Long): String {
        var remaining = DateUtils.getRelativeTimeSpanString(
            elapsedRealtime,
            now,
            DateUtils.SECOND_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        )
            .toString()
            .replace(
                ".",
                ""
            ) // removes the dots of abbreviations, e.g. "1 min." becomes "1 min"
        // Whole seconds, truncated toward zero.
        val seconds = (elapsedRealtime - now) / DateUtils.SECOND_IN_MILLIS

        // Past 3660 s (61 min), the minute remainder is appended. E.g. 5400 s gives m = 30.
        if (seconds > 3600 + 60) {
            val m = (seconds / 60) % 60
            if (m > 0) remaining =
                remaining + " " + AUtils.formatString(layout.context, R.string.d_min, m)
        }
        return remaining
    }
}
