package com.lanvobex.audioplayer.preference

import common.AppConfig
import common.DelayedRunnable2
import common.ErrorLog
import common.MainThreadExecutor
import common.SpannableTitle
import common.StringUtils
import common.SwitchClickListener
import common.SwitchRunnable
import common.TaskScheduler

import android.content.Context
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber

import kotlin.math.MathKt
import kotlin.text.StringsKt

class UberLevelPref(context: Context, set: AttributeSet) : RawTextPreference(context, set, true), MsgBusSubscriber {
  /**
   * Reads android:clickable from the attributes; false when it is absent. The typed array is
   * recycled once the value is read.
   */
  private val clickable: Boolean = context.obtainStyledAttributes(set, intArrayOf(android.R.attr.clickable)).let {
    val ret = it.getBoolean(0, false)
    it.recycle()

    ret
  }

  private val scheduler: TaskScheduler = MainThreadExecutor

  /**
   * The NOOP check makes unsubscribe run only once, however often this is called.
   */
  override fun unbindBus() {
    if (msgBus != MsgBus.NOOP) {
      msgBus.unsubscribe(this)
      msgBus = MsgBus.NOOP
    }
    // Drops any queued summary update so it cannot run after unbinding.
    scheduler.cancel(updateTask)
    super.unbindBus()
  }

  override fun bindBus() {
    super.bindBus()
    // Subscribes only on the first bind. The summary is refreshed on every bind.
    if (msgBus == MsgBus.NOOP) {
      msgBus = MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
      msgBus.subscribe(this)
    }

    updateSummary()
  }

  override fun getDp(resId: Int): Int = StringUtils.getDp(this, resId)

  override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
    super.onAttachedToHierarchy(preferenceManager)
    if (clickable) {
      setOnPreferenceClickListener(SwitchClickListener(26, this))
    }
  }

  override fun onActivityResume() {}

  override fun onActivityStop() {}

  override fun onActivityStart() {}

  private var pendingUpdate = false
  override fun onBindView(view: View?) {
    super.onBindView(view)
    // Set by the update message. The flag is cleared here, so each message schedules only one
    // delayed animation, 250 ms after the next bind.
    if (pendingUpdate) {
      pendingUpdate = false
      view as ViewGroup
      val interpolator = DecelerateInterpolator(1F)

      scheduler.postDelayed(SwitchRunnable(view, interpolator, this, 23), 250)
    }
  }

  // Animates the view back to its normal scale, if it is still attached
  fun anim2(view: View, interpolator: Interpolator) {
    if (view.isAttachedToWindow) {
      view.animate().cancel()
      view.animate().setListener(null)
      view.animate().setDuration(250).scaleX(1F).scaleY(1F).start()
    }
  }

  override fun onBusMsg(bus: MsgBus?, msgId: Int, flags: Int, extras: Int, passObj: Any?) {
    when (msgId) {
      R.id.msg_settings_fp_update -> {
        pendingUpdate = true

        val scheduler = scheduler
        // Cancel-then-post collapses messages that arrive within 100 ms of each other into one
        // summary update.
        scheduler.cancel(updateTask)
        scheduler.postDelayed(updateTask, 100)
      }
    }
  }

  private val updateTask: DelayedRunnable2 = DelayedRunnable2(26, this)

  fun updateSummary() {
    val sb = SpannableTitle()
    AppConfig.badgeCount().let {
      if (it > 0) {
        sb.appendText("x")
        sb.appendText(AppConfig.badgeCount().toString())
      } else {
        sb.appendText("0")
      }
    }
    val str1 = if (AppConfig.badgeCount() > 0) {
        ErrorLog.join(AppConfig.badgeCount(), "x")
      } else {
        "0"
      }
    // At 50 or more badges the count is moved onto its own line.
    val wrapLine = AppConfig.badgeCount() >= 50
    val str2 = if (wrapLine) {
      StringUtils.concat("\n", str1)
    } else str1

    val str = AUtils.formatString(context, R.string.uberpatron_badges_purchased_s, str2)
    val summary = SpannableTitle(str)
    // Only counts of 2 or more get the enlarged span; its size is derived from the count.
    if (AppConfig.badgeCount() >= 2) {
      val size = MathKt.В(AppConfig.badgeCount() * .1F + 1) + 1f
      val idx = StringsKt.Р(summary, str2)
      if (idx != -1) {
        // Keeps the span end inside the summary.
        if (idx + str2.length <= summary.length) {
          // The leading line break, if any, is left out of the enlarged span
          summary.setSpan(RelativeSizeSpan(size), idx + if (wrapLine) 1 else 0, idx + str2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      }
    }

    // The span ends at the current length and is exclusive, so the hint appended below is not
    // bold.
    summary.setSpan(StyleSpan(Typeface.BOLD), 0, summary.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (clickable) {
      summary.appendText("\n")
      summary.appendText(context.getString(R.string.pref_press_here_for_details))
    }

    setSummary(summary)
  }

  companion object {
    const val initialState = 0
  }
}
