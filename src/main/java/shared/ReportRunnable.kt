package shared

import com.lanvobex.audioplayer.dialogs.HuaweiMigrationActivity
import java.io.File

/**
 * The migration flow's report (kind 1: the flow ended by cancel, close or done): writes this package's flag file in
 * noBackupFilesDir/migration (1 when files were copied, else 0) and, when files were copied, the "swapped" marker
 * that the notice looks for.
 */
class ReportRunnable(private val activity: HuaweiMigrationActivity, private val kind: Int) : Runnable {
    override fun run() {
        val dir = File(activity.noBackupFilesDir, "migration")
        dir.mkdirs()
        val copied = (activity.migrationInfo?.copiedFiles ?: 0) > 0
        File(dir, activity.packageName).writeBytes(byteArrayOf(if (copied) 1 else 0))
        if (copied) File(dir, "swapped").createNewFile()
    }
}
