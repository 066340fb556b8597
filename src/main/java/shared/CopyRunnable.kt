package shared

import android.text.format.Formatter
import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.dialogs.HuaweiMigrationActivity
import com.lanvobex.widget.base.DialogBehavior

/**
 * The migration dialog's copy (kind 3, the worker step): copies the inspected files to the target, showing the
 * bytes done on the main thread after each file; at the end the dialog is done (state 4) and its OK runs the report.
 */
class CopyRunnable(private val inspector: MigrationInspector, private val info: MigrationInfo,
                   private val activity: HuaweiMigrationActivity, private val kind: Int) : Runnable {
    override fun run() {
        var done = 0L
        for (file in info.files) {
            if (activity.cancelled) return
            done += inspector.copy(file)
            info.copiedFiles++
            val shown = done
            activity.runOnUiThread {
                activity.messageView.text = activity.getString(R.string.huawei_migration_copying_s_s,
                    Formatter.formatShortFileSize(activity, shown), Formatter.formatShortFileSize(activity, info.totalBytes))
            }
        }
        activity.runOnUiThread {
            if (activity.cancelled) return@runOnUiThread
            activity.state = 4
            DialogBehavior.requireBehavior(activity).setLoading(false)
            activity.messageView.setText(R.string.done)
            activity.hideButton(R.id.button2)
            activity.showButtonWithSeparator(R.id.button1, R.id.separator)
            activity.setButton(R.id.button1, R.string.OK, ButtonAction(activity, 2))
        }
    }
}
