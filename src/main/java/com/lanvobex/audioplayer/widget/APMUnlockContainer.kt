/*
 * Restores a purchase from an email address and a numeric account code entered into a dialog. When
 * attached, the view takes over the host dialog's title and its three activity-level buttons,
 * prefills the email from stored config, and subscribes to the gui and app message buses;
 * detaching unsubscribes both. The first button checks both fields, stores the normalized email,
 * and runs a verify-then-check sequence under a shared lock, after which the dialog is either
 * dismissed or retitled as pending. Incoming bus messages put the account chooser's result into
 * the email field and report billing failures as a toast.
 */
package com.lanvobex.audioplayer.widget

import _u5c5.AppConfig
import _u5c5.AppContextHolder
import _u5c5.AppUtils
import _u5c5.BehaviorUtils
import _u5c5.ButtonClickListener
import _u5c5.ClickModeListener
import _u5c5.FieldWatcher
import _u5c5.IntentDispatcher
import common.ActivityUtils
import _u5c5.SpannableTitle
import common.StringUtils

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.app.ActivityResult
import com.lanvobex.widget.base.DialogBehavior
import com.lanvobex.widget.base.EditText
import com.lanvobex.widget.base.FastButton
import com.lanvobex.widget.base.FastLayout

import java.util.Locale
import java.util.regex.Pattern

class APMUnlockContainer(context: Context, attrs: AttributeSet) : FastLayout(context, attrs), ClickModeListener, MsgBusSubscriber {
    private var dialogBehavior: DialogBehavior? = null
    private var emailEdit: EditText? = null
    private var codeEdit: EditText? = null

    private val emailMatcher = Pattern.compile("^[^@]+@[^@]+?\\.[^@]{2,}?$").matcher("")
    /**
     * Allows surrounding whitespace and captures 5 to 8 digits, with an optional "-digits-word"
     * suffix, so " 123456-7-ab " captures "123456".
     */
    private val codeMatcher = Pattern.compile("^\\s*(\\d{5,8})(?:-\\d+-\\w+)?\\s*$").matcher("")

    private var appBus: MsgBus = MsgBus.EMPTY
    /**
     * Starts as the same empty bus as appBus; both are replaced on attach and set back to empty on
     * detach.
     */
    private var guiBus = appBus

    /**
     * Every view gets mode 1.
     */
    override fun getClickMode(view: View?): Int {
        return 1
    }

    override fun onClick(view: View): Int {
        when (view.id) {
            R.id.account_button -> {
                // API 23 and up use the seven-argument chooser; older releases use the
                // eight-argument form with alwaysPromptForAccount set to true.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null)
                } else {
                    AccountManager.newChooseAccountIntent(null, null, null, true, null, null, null, null)
                }
                // Request code 2 is what onBusMsg matches when the result returns; with no
                // Activity in the context chain nothing is launched.
                val activity: Activity? = AUtils.findContextOfClass(context, Activity::class.java) as Activity?
                if (activity != null) {
                    activity.startActivityForResult(intent, 2)
                }
            }
            R.id.button1 -> {
                // Both fields are checked even after the first fails, so both error marks can show
                // at once.
                var ok = true

                if (!emailMatcher.reset(emailEdit!!.text).matches()) {
                    findViewById<ImageView>(R.id.checkmark).apply {
                        setImageResource(R.drawable.status_close)
                        visibility = View.VISIBLE
                    }
                    ok = false
                }
                // Rejects input that does not match (-1) and codes whose value is below 10000,
                // e.g. "01234" parses to 1234.
                if (parseAccountCode(codeEdit!!.text) <= 9999) {
                    findViewById<ImageView>(R.id.checkmark2).apply {
                        setImageResource(R.drawable.status_close)
                        visibility = View.VISIBLE
                    }
                    ok = false
                }

                if (ok) {
                    val account = emailEdit!!.text.toString()
                    val codeS = codeEdit!!.text.toString()

                    // Trims characters up to and including space and lowercases with the root
                    // locale, so the stored email does not depend on the device locale.
                    val first = account.trim { it <= ' ' }.lowercase(Locale.ROOT)
                    val second = codeS.trim { it <= ' ' }

                    AppConfig.pendingPurchase.set(false)
                    AppConfig.accountCode.set(first)
                    AppConfig.restoreFlag.update(false)

                    // Re-parsing drops leading zeros and the suffix, so "0123456-1-x" is sent as
                    // "123456".
                    val code = parseAccountCode(second).toString()
                    var restoreResult = 0
                    try {
                        // The result is check(-1) only when verify returns 0, otherwise 0;
                        // reset(1) follows a successful check every time, and a failed verify
                        // unless mode is 3.
                        restoreResult = synchronized(AppContextHolder.lock) {
                            AppContextHolder.track("aRe")
                            val status = IntentDispatcher.verify(first, code, 1)
                            if (status != 0 && AppContextHolder.mode != 3) {
                                IntentDispatcher.reset(1)
                            }

                            if (status == 0) {
                                val checked = IntentDispatcher.check(-1)
                                IntentDispatcher.reset(1)
                                checked
                            } else {
                                0
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("APMUnlockContainer", "", e)
                    }

                    // Only a result of 1 keeps the dialog open, posts the settings update and
                    // shows the pending title; every other value dismisses it.
                    if (restoreResult != 1) {
                        dialogBehavior?.dismissDialog(false, true)
                    } else {
                        BehaviorUtils.pending = true
                        MsgBusHelper.fromContextOrNoop(context, R.id.bus_settings).post(R.id.msg_settings_fp_update, 0, 0, null)
                        dialogBehavior?.setTitleRes(R.string.l_pending_iap)
                    }
                    // Invalid input skips this block and reaches the same return 2 at the end,
                    // leaving the error marks visible.
                    return 2
                }
            }
            R.id.button2 -> {
                val activity = context
                AUtils.openUrl(activity, "https://forum.audioplayer.example/kb/" + AppUtils.appVersionName(activity) + "/purchase/restore_purchase")
            }
        }
        return 2
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The bus that attach returns is kept so that detach unsubscribes that same instance.
        guiBus = MsgBusHelper.attach(context, guiBus, R.id.bus_gui, this)
        appBus = MsgBusHelper.attach(context, appBus, R.id.bus_app, this)

        val behavior = DialogBehavior.requireBehavior(context)
        dialogBehavior = behavior
        val activity = behavior.activity
        val title = activity.getString(R.string.pref_restore_purchase)
        behavior.savedTitle = title
        val state = behavior.state
        // savedTitle is always set, but the activity title changes only in states 0 and 1.
        if (state == 0 || state == 1) {
            activity.title = title
        }

        emailEdit = findViewById(R.id.line1)
        codeEdit = findViewById(R.id.line2)
        emailEdit?.setText(AppConfig.accountCode.value ?: "")
        emailEdit?.addTextChangedListener(FieldWatcher(this, 0))
        codeEdit?.addTextChangedListener(FieldWatcher(this, 1))
        // The buttons belong to the host activity rather than this layout, and a missing one
        // throws at the !! operator.
        dialogBehavior?.activity?.findViewById<FastButton>(R.id.button1)!!.apply {
            visibility = View.VISIBLE
            setTextResource(R.string.pref_restore_purchase)
            setOnClickListener(ButtonClickListener(this@APMUnlockContainer, 0))
        }
        dialogBehavior?.activity?.findViewById<FastButton>(R.id.button2)!!.apply {
            visibility = View.VISIBLE
            setTextResource(R.string.get_support)
            setOnClickListener(ButtonClickListener(this@APMUnlockContainer, 1))
        }
        dialogBehavior?.activity?.findViewById<FastButton>(R.id.button3)!!.apply {
            visibility = View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        // Each bus is detached before its field is cleared; appBus takes the empty bus that guiBus
        // has just received.
        MsgBusHelper.detach(guiBus, this)
        guiBus = MsgBus.EMPTY
        MsgBusHelper.detach(appBus, this)
        appBus = guiBus
        super.onDetachedFromWindow()
    }

    override fun onBusMsg(bus: MsgBus?, msg: Int, adjust: Int, arg: Int, obj: Any?) {
        when (msg) {
            R.id.msg_activity_on_result -> {
                if (obj is ActivityResult) {
                    val ar = obj
                    // Only request code 2 from this view's own activity is handled; a cancelled
                    // result or one without data clears the email field.
                    if (ar.request == 2 && ar.activity == AUtils.findContextOfClass(context, Activity::class.java)) {
                        if (ar.result != Activity.RESULT_OK || ar.data == null) {
                            emailEdit?.setText("")
                        } else {
                            try {
                                emailEdit?.setText(obj.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
                            } catch (t: Throwable) {
                                Log.e("APMUnlockContainer", "", t)
                                emailEdit?.setText("")
                            }
                        }
                    }
                }
            }
            R.id.msg_billing_purchases_updated ->
                if (obj is Bundle) {
                    val b = obj
                    // Only store 2 is handled; from store version 229 the dialog is dismissed
                    // without showing the error, while older versions show a toast only for a
                    // non-empty error.
                    if (b.getInt("store") == 2) {
                        if (AppConfig.storeVersion.value >= 229) {
                            dialogBehavior?.dismissDialog(false, true)
                        } else {
                            val error = b.getString("error")
                            if (error != null && error.length != 0) {
                                val sb = SpannableTitle()
                                sb.append(error)
                                sb.append("\n")
                                // The link href names a bus and a command: contact for the
                                // activations error, license-error search for anything else.
                                val info = if (error.contains("NO_MORE_ACTIVATIONS_LEFT")) {
                                    StringUtils.wrap("<a href='msg/bus_app_cmd/cmd_contact_us'>",
                                        context.getString(R.string.contact_us), "</a>")
                                } else {
                                    StringUtils.wrap("<a href='msg/bus_app_cmd/cmd_license_error_search'>",
                                        context.getString(R.string.get_support), "</a>")
                                }
                                val spanned = ActivityUtils.formatHtml(context, info, 0, null, null)
                                // The link line is drawn at 1.2 times the size of the error text.
                                sb.appendSpan(spanned, RelativeSizeSpan(1.2f))
                                dialogBehavior?.showToast(R.drawable.fail_alt_48dp, context.getString(R.string.failed_restore_purchase), sb, false, 0)
                            }
                        }
                    }
                }
            else -> {
            }
        }
    }

    /**
     * Returns the captured digits as an Int, or -1 when the text does not match; e.g. "12345-6-x"
     * gives 12345, and 8 digits always fit in an Int.
     */
    fun parseAccountCode(c: CharSequence): Int {
        val m = codeMatcher
        if (!m.reset(c).matches() || m.groupCount() <= 0) {
            return -1
        }

        return try {
            var s = m.group(1)

            if (s == null || s.isEmpty()) {
                s = "0"
            }

            s.toInt(10)
        } catch (e: Exception) {
            -1
        }
    }

    companion object {
        @JvmField
        val DEFAULT_ZERO = 0
    }
}
