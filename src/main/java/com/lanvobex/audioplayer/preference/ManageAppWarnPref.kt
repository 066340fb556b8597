/*
 * Shows a dismissible warning row that stays off during a one-week snooze or after a dismissal,
 * and that checks the app-restriction status whenever it subscribes or its activity starts.
 * subscribeToBus removes the row while it is snoozed or dismissed; otherwise it runs a check and
 * subscribes to the GUI bus. checkAppRestrictions fills a ResultFuture with a status code chosen
 * from the device and target SDK levels. On older devices it falls back to a bound backport
 * service, and it hands the result to listeners on the app executor. The close button sends
 * cmd_settings_pref_close with this row's key, and onBusMsg then snoozes the warning and removes
 * the row.
 */
package com.lanvobex.audioplayer.preference

import common.AppExecutors
import common.AppSettings2
import common.BackportServiceConnection
import common.CallbackRunnable
import common.DelayedPostRunnable
import common.ListSlots
import common.PermissionCounter
import common.PrefHostOwner
import common.PrefUtils
import common.RestrictionChecks
import common.ResultFuture
import common.SettingsPrefHost
import common.UserChecks
import common.ViewClickUtils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.base.BusActionButton
import com.lanvobex.widget.base.FastLayout

import java.util.concurrent.Executors

class ManageAppWarnPref(context: Context, attrs: AttributeSet) : RawTextPreference(context, attrs, true), MsgBus.MsgBusSubscriber {

    /**
     * Guards against overlapping checks; it is set before a check starts and cleared by the last
     * listener added to the future.
     */
    private var checkingRestrictions = false
    /**
     * The GUI bus this row joined itself, kept apart from the superclass subscription; NOOP means
     * not subscribed.
     */
    private var msgBus: MsgBus = MsgBus.NOOP
    /**
     * Paddings recorded on a collapsed bind while savedPaddingTop is still 0, and put back each
     * time the row shows.
     */
    private var savedPaddingBottom = 0
    private var savedPaddingTop = 0
    /**
     * Set outside this class; when false, onBindView collapses the row to zero vertical padding
     * and hides the title, summary and close button.
     */
    @JvmField
    var showing = false

    init {
        customLayout = true
        setLayoutResource(R.layout.preference_raw_w_close)
        setApplyIconTint(false)
        customLayout = true
        setIconAlignedTop(1)
        setIconAlignedHorCenter(true)
        ListSlots.applyStyle(this, true)
    }

    override fun unsubscribeFromBus() {
        if (msgBus != MsgBus.NOOP) {
            msgBus.unsubscribe(this)
        }
        msgBus = MsgBus.NOOP
        super.unsubscribeFromBus()
    }

    override fun getDp(dp: Int): Int = PrefUtils.getDp(this, dp)

    override fun onActivityResume() = Unit

    override fun onActivityStart() = Unit

    override fun onActivityStop() = Unit

    override fun onBindView(view: View) {
        // Views other than FastLayout get the plain superclass binding, with none of the show or
        // hide handling.
        val holder = view as? FastLayout
        if (holder == null) {
            super.onBindView(view)
            return
        }
        if (!showing) {
            if (savedPaddingTop == 0) {
                savedPaddingTop = holder.getPaddingTop()
                savedPaddingBottom = holder.getPaddingBottom()
            }
            holder.setPadding(holder.getPaddingLeft(), 0, holder.getPaddingRight(), 0)
            holder.findChildById(android.R.id.title)?.setVisibility(View.GONE)
            holder.findChildById(R.id.close_button)?.setVisibility(View.GONE)
            holder.findChildById(android.R.id.summary)?.setVisibility(View.GONE)
            return
        }
        holder.setPadding(holder.getPaddingLeft(), savedPaddingTop, holder.getPaddingRight(), savedPaddingBottom)
        holder.findChildById(android.R.id.title)?.setVisibility(View.VISIBLE)
        holder.findChildById(R.id.close_button)?.setVisibility(View.VISIBLE)
        holder.findChildById(android.R.id.summary)?.setVisibility(View.VISIBLE)
        val button = holder.requireChildById(R.id.close_button) as BusActionButton
        val action = button.actionBehavior
        // The button carries this row's key, so onBusMsg can tell its own close command from
        // another row's.
        action.clickMsgId = R.id.cmd_settings_pref_close
        action.clickPayload = getKey()
        super.onBindView(view)
    }

    override fun onBusMsg(bus: MsgBus, id: Int, tag: Int, int2: Int, data: Any?) {
        if (id == R.id.cmd_settings_pref_close) {
            if (data == getKey()) {
                // Hide the warning for a week
                AppSettings2.manageAppWarnUntil.set(System.currentTimeMillis() + 604800000)
                // subscribeToBus checks this flag as well as the stored time, so any later
                // subscription removes the row at once.
                PermissionCounter.warnDismissed = true
                val activity = AUtils.findActivity(getContext())
                val prefHost = (activity as? PrefHostOwner)?.getPrefHost()
                // Without a PrefHostOwner activity the row stays for now and is dropped on its
                // next subscription.
                if (prefHost != null) {
                    (prefHost as SettingsPrefHost).removePref(this)
                    return
                }
            }
            return
        }
        // Only a start of the activity that owns this row's context triggers a recheck.
        if (id == R.id.msg_activity_on_start && data == getContext()) {
            checkAppRestrictions()
        }
    }

    override fun subscribeToBus() {
        // A stored time at or past now means the snooze is still running; once it passes, the row
        // shows again unless warnDismissed is set.
        if (PermissionCounter.warnDismissed || AppSettings2.manageAppWarnUntil.value >= System.currentTimeMillis()) {
            parentGroup?.removePreference(this)
            return
        }
        super.subscribeToBus()
        checkAppRestrictions()
        val bus = msgBus
        // Subscribing only from NOOP keeps repeated calls from joining the bus twice.
        msgBus = if (bus == MsgBus.NOOP) MsgBus.MsgBusHelper.fromContextOrNoop(context, R.id.bus_gui).subscribe(this) else bus
    }

    fun checkAppRestrictions() {
        if (checkingRestrictions) return
        checkingRestrictions = true
        val ctx = getContext()
        val future = ResultFuture<Int>()
        val sdk = Build.VERSION.SDK_INT
        // Codes put into the future: 0 for a locked user or a target SDK below 30, 1 when
        // areRestrictionsAvailable returns false, 2 when restrictions are off, and 4 or 5 when
        // they are on. Example: device API 33 with target 31 and restrictions on gives 5, while
        // target 30 on the same device gives 4.
        if (sdk >= 24 && !UserChecks.isUserUnlocked(ctx)) {
            future.set(0)
            Log.e("PackageManagerCompat", "User is in locked direct boot mode")
        } else if (!ViewClickUtils.areRestrictionsAvailable(ctx.getPackageManager())) {
            future.set(1)
        } else {
            val targetSdkVersion = ctx.getApplicationInfo().targetSdkVersion
            if (targetSdkVersion < 30) {
                future.set(0)
                Log.e("PackageManagerCompat", "Target SDK version below API 30")
            } else if (sdk >= 31) {
                if (RestrictionChecks.areRestrictionsEnabled(ctx)) future.set(if (targetSdkVersion >= 31) 5 else 4)
                else future.set(2)
            } else if (sdk == 30) {
                // On API 30 an enabled restriction always gives 4, whatever the target SDK is.
                future.set(if (RestrictionChecks.areRestrictionsEnabled(ctx)) 4 else 2)
            } else {
                // Below API 30 the future is handed to the service connection instead of being set
                // here, so it completes only once the bound service answers.
                val serviceConnection = BackportServiceConnection(ctx)
                future.addListener(DelayedPostRunnable(20, serviceConnection), backportExecutor)
                if (serviceConnection.bound) throw IllegalStateException("Each UnusedAppRestrictionsBackportServiceConnection can only be bound once.")
                serviceConnection.bound = true
                serviceConnection.future = future
                // The flag 1 is Context.BIND_AUTO_CREATE.
                ctx.bindService(Intent("android.support.unusedapprestrictions.action.CustomUnusedAppRestrictionsBackportService")
                    .setPackage(ViewClickUtils.findVerifierPackage(ctx.getPackageManager())), serviceConnection, 1)
            }
        }
        // The app context's system service under this name supplies the executor that runs both
        // listeners.
        val executors = getContext().getApplicationContext().getSystemService("__Executors") as AppExecutors
        future.addListener(CallbackRunnable(12, future, this), executors.executor)
        // Further calls return at once until this listener has run.
        future.addListener(Runnable { checkingRestrictions = false }, executors.executor)
    }

    companion object {
        private val unusedFlags = 0
        /**
         * Created on first use and shared by every instance; it runs the listener tied to the
         * backport service connection.
         */
        private val backportExecutor by lazy { Executors.newSingleThreadExecutor() }
    }
}
