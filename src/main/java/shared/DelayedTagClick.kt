package shared

import android.util.Log
import com.lanvobex.audioplayer.dialogs.HuaweiMigrationActivity

/**
 * A step by kind. Kind 11: the migration dialog's worker step (target, a Runnable) on its worker thread; a failure
 * shows as the dialog's (arg's) error unless it was cancelled, and a step that ends after a cancel runs the report
 * that the cancel left to it.
 */
class DelayedTagClick(private val target: Any, private val kind: Int, private val arg: Any?) : Runnable {
    override fun run() {
        if (kind != 11) return
        val activity = arg as HuaweiMigrationActivity
        try {
            (target as Runnable).run()
        } catch (t: Throwable) {
            Log.e("HuaweiMigrationActivity", "", t)
            activity.runOnUiThread { if (!activity.cancelled) activity.showError(t.toString()) }
        }
        activity.runOnUiThread { if (activity.cancelled) activity.runReport() }
    }
}
