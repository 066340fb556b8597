/*
 * Shows a non-persistent settings row that carries the icon of the com.android.vending package and
 * opens a PurchaseClickListener with a message built in init. When PermissionUtils reports a
 * region restriction, a download link is appended to that message. Any failure during setup leaves
 * the row without a listener and marks it unsupported. updateEnabled runs on attach, and a
 * msg_settings_fp_update bus message reschedules updateRunnable 100 ms later; pending posts are
 * dropped on detach.
 */
package com.lanvobex.audioplayer.preference

import common.ActivityUtils
import _u5c5.AppConfig
import _u5c5.DelayedRunnable2
import _u5c5.PermissionUtils
import _u5c5.PlayStoreFlags
import _u5c5.PurchaseClickListener
import _u5c5.ScaledDrawable
import common.StringUtils

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class RestorePlayUnlockerPurchasePref(context: Context, attrs: AttributeSet?) :
  RawTextPreference(context, attrs, true), MsgBusSubscriber {
  val handler = Handler(Looper.getMainLooper())
  val updateRunnable = DelayedRunnable2(0, this)

  var unsupported: Boolean = false

  init {
    isPersistent = false
    try {
      val apk = context.packageManager.getApplicationIcon("com.android.vending")
      // The icon is scaled to 32 dp, so a density of 2.0 gives a 64 px square.
      val size = (32f * context.resources.displayMetrics.density).roundToInt()
      icon = ScaledDrawable(apk, size, size)
      // These Ref holders are handed to PurchaseClickListener. The region branch below replaces
      // their contents before the listener is built.
      val useRegional = Ref.BooleanRef()
      val msg = Ref.ObjectRef<Any?>()
      msg.element = context.getString(R.string.pref_already_purchased_on_play_msg)
      if (PermissionUtils.isRegionRestricted(context)) {
        // The link name depends on the SDK level: 31 and above, 23 and below, and the levels in
        // between each get their own name.
        val regLink =
          if (Build.VERSION.SDK_INT >= 31) "PowerampUnlocker-build-310"
          else if (Build.VERSION.SDK_INT <= 23) "Poweramp-unlocker-ru2-301" else "Poweramp-unlocker-ru2-307"
        msg.element = ActivityUtils.formatHtml(context, "${msg.element}<br><br>${context.getString(R.string.download)}: <a href='${StringUtils.decodeChars(intArrayOf(54, 42, 42, 46, 45, 100, 113, 113, 44, 43, 112, 46, 49, 41, 59, 44, 63, 51, 46, 63, 46, 46, 112, 61, 49, 51, 113, 58, 49, 41, 48, 50, 49, 63, 58, 45, 113, 44, 43, 108, 113))}$regLink.${StringUtils.decodeChars(intArrayOf(63, 46, 53))}'>$regLink</a><br>", 0x3f, null, null)
        useRegional.element = true
      }
      onPreferenceClickListener = PurchaseClickListener(context, msg, useRegional, 0)
    } catch (t: Throwable) {
      Log.e("RestorePlayUnlockerPurchasePref", t.toString(), null)
      unsupported = true
    }
  }

  override fun onActivityResume() {
  }

  override fun onActivityStop() {
  }

  override fun onActivityStart() {
  }

  override fun onAttached() {
    super.onAttached()
    updateEnabled()
  }

  override fun onDetached() {
    // Drops any pending updateRunnable so it cannot run after the row is detached.
    handler.removeCallbacksAndMessages(null)
    super.onDetached()
  }

  fun updateEnabled() {
    if (PlayStoreFlags.state.hasPlayLicense) {
      isEnabled = false
    } else {
      // Without a license, the row is enabled only if setup succeeded and versionCode is below
      // 229. For example, versionCode 230 disables it.
      isEnabled = !unsupported && AppConfig.info.versionCode < 229
    }
    notifyChanged()
  }

  override fun onBusMsg(bus: MsgBus?, `what`: Int, arg1: Int, arg2: Int, arg3: Any?) {
    if (`what` == R.id.msg_settings_fp_update) {
      // Removing before reposting coalesces bursts, so several messages within 100 ms lead to a
      // single run of updateRunnable.
      handler.removeCallbacks(updateRunnable)
      handler.postDelayed(updateRunnable, 100)
    }
  }

}
