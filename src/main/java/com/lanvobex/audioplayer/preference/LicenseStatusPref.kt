/*
 * Shows the license state as a settings row with a progress indicator, an icon and text lines, all
 * drawn from the LicenseInfo values. When it subscribes, the row may first take itself off its
 * parent group. Otherwise it may start the progress indicator and then builds its content through
 * updateStatus. Bus messages schedule updateRunnable on the main thread through a private handler,
 * and unsubscribing clears every post from that handler. updateStatus picks one of three looks: a
 * pending notice with a details click, a purchased view with date, install and store lines, or a
 * trial view.
 */
package com.lanvobex.audioplayer.preference

import common.LicenseInfo
import common.LicenseStatusRunnable
import common.ListSlots
import common.PrefClickListener
import common.PrefUtils
import common.SpanBuilder
import common.StyleAttrs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceCategory
import android.util.AttributeSet

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.Sync
import com.lanvobex.widget.MsgBus

class LicenseStatusPref(context: Context, attrs: AttributeSet) : ProgressPreference(context, attrs, true), MsgBus.MsgBusSubscriber {

    /**
     * Bound to the main looper, so posted runnables run on the UI thread; it belongs to this
     * instance alone, which lets unsubscribeFromBus clear its queue without touching other rows.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read once from index 0 of the licenseStatusPref style attributes; when true, subscribeToBus
     * may remove the row instead of showing it.
     */
    private val removeWhenExpired: Boolean
    val updateRunnable: Runnable = LicenseStatusRunnable(this, 0)

    init {
        val ta = context.obtainStyledAttributes(attrs, StyleAttrs.licenseStatusPref, 0, 0)
        removeWhenExpired = ta.getBoolean(0, false)
        ta.recycle()
        key = "license_status"
        iconAlignedTop = 1
    }

    override fun unsubscribeFromBus() {
        // Passing null drops every pending post of this handler, both the debounced updateRunnable
        // and the one-second runnable, so neither runs after the row has left the bus.
        handler.removeCallbacksAndMessages(null)
        super.unsubscribeFromBus()
    }

    override fun getDp(dp: Int): Int = PrefUtils.getDp(this, dp)

    override fun onActivityResume() = Unit

    override fun onActivityStart() = Unit

    override fun onActivityStop() = Unit

    override fun onBusMsg(bus: MsgBus, id: Int, tag: Int, int2: Int, data: Any?) {
        if (id != R.id.msg_set_button_pressed_tint && id != R.id.msg_settings_fp_update) return
        // Removing before posting collapses a burst of messages into a single run 100 ms after the
        // last one.
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 100L)
    }

    override fun subscribeToBus() {
        if (removeWhenExpired) {
            val text = LicenseInfo.licenseText.value
            val p = LicenseInfo.pendingUntil.value
            // pendingUntil is compared in seconds, so a value of 0 or a time already past counts
            // as not pending.
            val appUnexpired = p > 0 && p > System.currentTimeMillis() / 1000
            val status = LicenseInfo.status.value
            // Below 272 the pref stays while something is pending, there is text to show or the status is 2 or 3
            if (status >= 272 || !(appUnexpired || text != null && text.length != 0 || status == 2 || status == 3)) {
                parentGroup?.removePreference(this)
                return
            }
        }
        super.subscribeToBus()
        // progressStarted lives in the companion and is shared by all instances, so only the first
        // subscribing row with status below 229 turns progress on and posts the one-second
        // runnable; later rows and resubscriptions skip this.
        if (LicenseInfo.status.value < 229 && !progressStarted) {
            progressStarted = true
            setProgress(true)
            handler.postDelayed(LicenseStatusRunnable(this, 1), 1000L)
        }
        updateStatus()
    }

    fun updateStatus() {
        val title: String?
        val summary: String
        val resources = context.getResources()
        val p = LicenseInfo.pendingUntil.value
        val pendingExpiry = p > 0 && p > System.currentTimeMillis() / 1000
        val isPlayIap = LicenseInfo.pendingViaIap.value
        if (pendingExpiry) {
            val titleRes = resources.getString(if (isPlayIap) R.string.l_pending_iap else R.string.l_pending_call)
            val summaryRes = resources.getString(if (isPlayIap) R.string.l_pending_iap_msg else R.string.l_pending_call_msg)
            summary = summaryRes
            title = titleRes
        } else {
            summary = LicenseInfo.message.value ?: ""
            title = null
        }
        // title is non-null only in the pending case, so this branch handles every non-pending
        // state and returns before the pending title and click setup below.
        if (title == null || title.length == 0) {
            var install: String? = null
            var date: String? = null
            // Catching Throwable covers Errors as well as Exceptions; install and date then stay
            // null, and the title is not set if the failure comes before that call.
            try {
                // Locking on the Sync class keeps one caller's load, open, three reads and close
                // from interleaving with another caller running the same sequence.
                synchronized(Sync::class.java) {
                    Sync.load("ps")
                    Sync.open(3, null)
                    install = Sync.native_lock(-1)
                    date = Sync.native_lock(-2)
                    setTitle(Sync.native_lock(-3))
                    Sync.native_close(2)
                }
            } catch (e: Throwable) {
                // The lines stay empty when the native lookup fails
            }

            // A status of 229 or more takes the purchased look; anything lower shows the trial
            // look and stops the progress indicator.
            if (LicenseInfo.status.value >= 229) {
                val ctx = context
                val storeName = when (LicenseInfo.store.value) {
                    // Store values 1 and 9 both show as Google Play; unknown values give no store
                    // line.
                    1, 9 -> ctx.getString(R.string.google_play)
                    2 -> ctx.getString(R.string.poweramp_site)
                    7 -> ctx.getString(R.string.hms_app_gallery)
                    8 -> ctx.getString(R.string.rustore)
                    else -> null
                }
                val sb = SpanBuilder()
                if (LicenseInfo.store.value == 2) {
                    val code = if (LicenseInfo.status.value >= 229) LicenseInfo.licenseCode.value else null
                    // Only the first two characters and the tail of the code are shown
                    if (code != null && code.length > 6) {
                        if (sb.length > 0) sb.appendText("\n")
                        // Example: code AB12345678 becomes AB****5678, because characters 2
                        // through 5 are replaced and substring(6) keeps the rest.
                        sb.appendText(code.substring(0, 2))
                        sb.appendText("****")
                        sb.appendText(code.substring(6))
                    }
                }
                if (storeName != null) {
                    if (sb.length > 0) sb.appendText("\n")
                    sb.appendStyled(storeName, ListSlots.styleSpan(context))
                }
                setLines(true, false, date, install, context.getString(R.string.thanks_for_purchase), null, sb)
                setIcon(R.drawable.check_big)
            } else {
                setProgress(false)
                // The status title line appears only when the parent group is not a
                // PreferenceCategory.
                val statusTitle = if (parentGroup !is PreferenceCategory) context.getString(R.string.current_status) else null
                val status = LicenseInfo.status.value
                // Status 2 gets no bullet line; the inner test never sees status 2, so only status
                // 3 gets the stop-working text and every other status gets the trial text.
                setLines(true, false, statusTitle, null,
                    if (status == 2) null
                    else PrefUtils.concat("• ",
                        if (status != 2 && status != 3) context.getString(R.string.all_feat_avail_for_trial)
                        else context.getString(R.string.app_will_stop_working_soon)))
                setIcon(R.drawable.sparkles_32dp)
            }
            // Clearing the listener removes a details click left over from an earlier pending run.
            setOnPreferenceClickListener(null)
            return
        }
        val rightTitle = resources.getString(R.string.pref_press_here_for_details)
        setTitle(title)
        setIcon(R.drawable.excl_24dp)
        // With an empty summary, neither the summary nor the click listener is changed here.
        if (summary.length > 0) {
            setSummary(rightTitle)
            setOnPreferenceClickListener(PrefClickListener(2, resources, summary))
        }
    }

    companion object {
        /**
         * Class-wide rather than per row; this class sets it to true once and never resets it.
         */
        private var progressStarted: Boolean = false
    }
}
