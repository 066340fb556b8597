package shared

import android.content.Context
import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The notice's report (kind 8: the notice was shown): the notice shows once, so the "swapped" marker in the
 * migration folder goes; what the migration copied is logged.
 */
class NoticeReportRunnable(private val context: Context, private val anyCopied: Ref.BooleanRef,
                           private val dir: File, private val kind: Int) : Runnable {
    override fun run() {
        File(dir, "swapped").delete()
        Log.i("HuaweiMigrationActivity", "notice shown for " + context.packageName + ", anyCopied=" + anyCopied.element)
    }
}
