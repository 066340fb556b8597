package shared

import android.content.Context
import android.util.Log
import java.io.File

/**
 * The "access" start's report (kind 0): makes the migration folder (noBackupFilesDir/migration) and logs the state
 * it holds for this package (its flag file and the "swapped" marker).
 */
class AccessRunnable(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        val dir = File(context.noBackupFilesDir, "migration")
        dir.mkdirs()
        Log.i("HuaweiMigrationActivity", "access: flag file=" + File(dir, context.packageName).isFile
            + " swapped=" + File(dir, "swapped").isFile)
    }
}
