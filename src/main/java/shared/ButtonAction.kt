package shared

import android.content.Intent
import com.lanvobex.audioplayer.dialogs.HuaweiMigrationActivity
import com.lanvobex.audioplayer.dialogs.MusicFoldersActivity

/**
 * A migration dialog button's action by kind: 0, 4 and 5 cancel or close (cancelOperation), 1 copies (after the
 * storage permission), 2 ends the flow with its report, 3 inspects again, 6 closes the notice, 7 opens the
 * music folders choice from the notice.
 */
class ButtonAction(private val activity: HuaweiMigrationActivity, private val kind: Int) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        when (kind) {
            1 -> HuaweiMigrationActivity.requestPermissionAndCopy(activity)
            2 -> activity.runReport()
            3 -> activity.startInspect()
            6 -> activity.collapseDialog()
            7 -> { activity.startActivity(Intent(activity, MusicFoldersActivity::class.java)); activity.collapseDialog() }
            else -> activity.cancelOperation()
        }
    }
}
