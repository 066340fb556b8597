/*
 * Runs the dialog through an integer state that decides which buttons show, whether the dialog may
 * collapse and whether a new intent restarts the flow. Inspection and copy run on named threads
 * whose runnables are wrapped in DelayedTagClick. Cancelling only sets the volatile cancelled flag
 * and disables the button, and the report runs at once only when the worker has already stopped.
 * Buttons get ButtonAction handlers with numeric codes through setButton. The notice branch reads
 * a flag file under noBackupFilesDir and starts a report thread. When needed, storage permission
 * is requested with code 1 before copying.
 */
package com.lanvobex.audioplayer.dialogs

import shared.AccessRunnable
import shared.BufferUtils
import shared.ButtonAction
import shared.CopyRunnable
import shared.DelayedTagClick
import shared.FunctionClickListener
import shared.InspectRunnable
import shared.ListUtils
import shared.MigrationInfo
import shared.MigrationInspector
import shared.NoticeReportRunnable
import shared.ReportRunnable
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.widget.TextView
import com.lanvobex.audioplayer.BaseDialogActivity
import com.lanvobex.audioplayer.R
import com.lanvobex.widget.base.DialogBehavior
import com.lanvobex.widget.base.FastButton
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Dialog for the Huawei data migration: inspect, copy and the notice shown after the migration.
 */
class HuaweiMigrationActivity : BaseDialogActivity() {

    /**
     * 0 means idle, and the constants below are the other values; onNewIntent, onDestroy,
     * canCollapseDialog and cancelOperation all branch on it.
     */
    @JvmField var state = 0

    /**
     * A new inspector is created for each inspection and reused by startCopy, which does nothing
     * without one.
     */
    @JvmField var inspector: MigrationInspector? = null
    /**
     * Read by requestPermissionAndCopy and by the permission callback; neither acts while it is
     * null.
     */
    @JvmField var migrationInfo: MigrationInfo? = null

    /**
     * Volatile so a write from the UI thread is visible to the worker threads that receive this
     * activity.
     */
    @Volatile @JvmField var cancelled = false
    /**
     * Holds the last started thread; cancelOperation checks isAlive to decide whether to report
     * immediately.
     */
    @JvmField var worker: Thread? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        // The "access" extra only starts a report thread with the application context and then
        // closes, without setting any state.
        if (intent.getBooleanExtra("access", false)) {
            Thread(AccessRunnable(applicationContext, 0), "huawei-migration-report").start()
            collapseDialog(); return
        }
        val notice = intent.getBooleanExtra("notice", false)
        // On re-creation only the notice is shown again; otherwise the dialog closes.
        if (savedInstanceState != null && !notice) { collapseDialog(); return }
        // A fresh create runs the one-time notice work; a re-created notice is shown again without
        // re-reading the flag or starting another report.
        start(savedInstanceState == null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is replaced before start so the notice check reads the new extras.
        setIntent(intent)
        // Only re-run the flow when no inspect or copy is in progress.
        val s = state
        if (s == 0 || s == STATE_ERROR || s == STATE_CONFIRM) start(true)
    }

    override fun onDestroy() {
        // Flag a running inspect or copy as cancelled.
        if (state == STATE_INSPECTING || state == STATE_COPYING) cancelled = true
        super.onDestroy()
    }

    override fun onBackButtonIntercepted() {
        // Back during a copy takes the same cancel path as the Cancel button; in any other state
        // this method does nothing.
        if (state == STATE_COPYING) cancelOperation()
    }

    override fun canCollapseDialog(animated: Boolean): Boolean {
        // Held while copying and in the done and report states.
        val s = state
        return s != STATE_COPYING && s != STATE_DONE && s != STATE_REPORT
    }

    /**
     * With the notice extra it shows the notice; otherwise it starts an inspection. resetState
     * controls only the one-time work: the dialog closes when the swapped marker file is missing,
     * and otherwise the copied flag is read and a report thread started.
     */
    fun start(resetState: Boolean) {
        if (intent.getBooleanExtra("notice", false)) {
            if (resetState) {
                val dir = File(noBackupFilesDir, "migration")
                if (!File(dir, "swapped").isFile) { collapseDialog(); return }
                val anyCopied = Ref.BooleanRef()
                // A failed read leaves the flag false, and the report still starts.
                try { anyCopied.element = BufferUtils.readFlag(ListUtils.openMigrationFile(dir, packageName)) }
                catch (t: Throwable) { Log.e("HuaweiMigrationActivity", "", t) }
                Thread(NoticeReportRunnable(applicationContext, anyCopied, dir, 8), "huawei-migration-report").start()
            }
            state = STATE_NOTICE
            setTitle(R.string.huawei_migration_notice_title)
            DialogBehavior.requireBehavior(this).setLoading(false)
            // Delegated when the huawei package runs under another uid.
            val delegated = try {
                // A package that is not installed counts as not delegated.
                packageManager.getApplicationInfo("com.lanvobex.audioplayer.huawei", 0).uid != android.os.Process.myUid()
            } catch (e: PackageManager.NameNotFoundException) { false }
            messageView.text = getString(
                if (delegated) R.string.huawei_migration_notice_delegated else R.string.huawei_migration_notice)
            showButtonWithSeparator(R.id.button1, R.id.separator)
            setButton(R.id.button1, R.string.OK, ButtonAction(this, 6))
            showButtonWithSeparator(R.id.button2, R.id.separator2)
            setButton(R.id.button2, R.string.pref_folders_selection, ButtonAction(this, 7))
            hideButton(R.id.button3)
            return
        }
        startInspect()
    }

    fun startInspect() {
        state = STATE_INSPECTING
        // Cleared so an earlier cancel does not stop the new run.
        cancelled = false
        setTitle(R.string.huawei_migration_title)
        messageView.text = getString(R.string.huawei_migration_checking)
        DialogBehavior.requireBehavior(this).setLoading(true)
        hideButton(R.id.button1)
        hideButton(R.id.button3)
        showButtonWithSeparator(R.id.button2, R.id.separator2)
        setButton(R.id.button2, R.string.cancel, ButtonAction(this, 0))
        val inspector = MigrationInspector(this).also { this.inspector = it }
        // worker keeps the thread so cancelOperation can check whether it is still alive.
        worker = Thread(DelayedTagClick(InspectRunnable(this, 3, inspector), 11, this), "huawei-migration-inspect").also { it.start() }
    }

    fun startCopy(info: MigrationInfo) {
        // Without an inspector from an earlier inspection, nothing starts and the state is
        // unchanged.
        val inspector = inspector ?: return
        state = STATE_COPYING
        cancelled = false
        DialogBehavior.requireBehavior(this).setLoading(true)
        hideButton(R.id.button1)
        setButton(R.id.button2, R.string.cancel, ButtonAction(this, 5))
        // The progress text starts at zero of the total byte count.
        messageView.text = getString(R.string.huawei_migration_copying_s_s,
            Formatter.formatShortFileSize(this, 0), Formatter.formatShortFileSize(this, info.totalBytes))
        Thread(DelayedTagClick(CopyRunnable(inspector, info, this, 3), 11, this), "huawei-migration-copy").also {
            worker = it; it.start()
        }
    }

    fun cancelOperation() {
        when (state) {
            // Disable Cancel; the report runs here only if the worker has already stopped.
            STATE_INSPECTING, STATE_COPYING -> {
                cancelled = true
                findViewById<FastButton>(R.id.button2)!!.isEnabled = false
                val t = worker
                if (t == null || !t.isAlive) runReport()
            }
            // Confirm reports and closes through runReport; error resets to idle before closing;
            // any other state just closes.
            STATE_CONFIRM -> runReport()
            STATE_ERROR -> { state = 0; collapseDialog() }
            else -> collapseDialog()
        }
    }

    fun runReport() {
        // Does nothing in the report or notice state; otherwise it resets to idle and starts the
        // report thread.
        if (state == STATE_REPORT || state == STATE_NOTICE) return
        state = 0
        Thread(ReportRunnable(this, 1), "huawei-migration-report").start()
        // Skipped once the activity is already finishing.
        if (!isFinishing) collapseDialog()
    }

    /**
     * The error state offers Retry and Close, and onNewIntent may restart the flow from here.
     */
    fun showError(msg: String) {
        state = STATE_ERROR
        setTitle(R.string.huawei_migration_title)
        DialogBehavior.requireBehavior(this).setLoading(false)
        messageView.text = msg
        showButtonWithSeparator(R.id.button1, R.id.separator)
        setButton(R.id.button1, R.string.retry, ButtonAction(this, 3))
        hideButton(R.id.button3)
        showButtonWithSeparator(R.id.button2, R.id.separator2)
        setButton(R.id.button2, R.string.close, ButtonAction(this, 4))
    }

    /**
     * Looked up on every access, and throws if the text view is missing.
     */
    val messageView: TextView
        get() = findViewById(R.id.text)!!

    fun setButton(id: Int, textRes: Int, listener: kotlin.jvm.functions.Function0<kotlin.Unit>) {
        val button = findViewById<FastButton>(id)!!
        button.setTextResource(textRes)
        // Re-enables the button every time, undoing the disable that cancelOperation applies to
        // Cancel.
        button.isEnabled = true
        button.setOnClickListener(FunctionClickListener(listener, 0))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches requestPermissionAndCopy; other codes, or a missing migration
        // info, are ignored. An empty result array counts as denied.
        if (requestCode == 1) migrationInfo?.let {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCopy(it)
            else showError(getString(R.string.huawei_migration_err_permission))
        }
    }

    companion object {
        /**
         * Idle is 0 and has no constant; the numbers do not follow the flow order, for example
         * done is 4 and error is 6.
         */
        private const val STATE_INSPECTING = 1
        private const val STATE_CONFIRM = 2
        private const val STATE_COPYING = 3
        private const val STATE_ERROR = 6
        private const val STATE_DONE = 4
        private const val STATE_REPORT = 5
        private const val STATE_NOTICE = 7

        @JvmStatic
        fun requestPermissionAndCopy(activity: HuaweiMigrationActivity) {
            val info = activity.migrationInfo ?: return
            // The storage permission is requested only when the migration info asks for it.
            if (info.needsStoragePermission
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                return
            }
            activity.startCopy(info)
        }
    }
}
