package shared

import android.text.format.Formatter
import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.dialogs.HuaweiMigrationActivity
import com.lanvobex.widget.base.DialogBehavior

/**
 * The migration dialog's inspect (kind 3, the worker step): counts the source's files and bytes, then on the main
 * thread shows them and asks to copy (the confirm state, 2).
 */
class InspectRunnable(private val activity: HuaweiMigrationActivity, private val kind: Int,
                      private val inspector: MigrationInspector) : Runnable {
    override fun run() {
        val info = inspector.inspect(activity)
        activity.runOnUiThread {
            if (activity.cancelled) return@runOnUiThread
            activity.migrationInfo = info
            activity.state = 2
            DialogBehavior.requireBehavior(activity).setLoading(false)
            activity.messageView.text = activity.getString(R.string.huawei_migration_found_d_s,
                info.fileCount, Formatter.formatShortFileSize(activity, info.totalBytes))
            activity.showButtonWithSeparator(R.id.button1, R.id.separator)
            activity.setButton(R.id.button1, R.string.huawei_migration_copy, ButtonAction(activity, 1))
            activity.setButton(R.id.button2, R.string.cancel, ButtonAction(activity, 2))
        }
    }
}
