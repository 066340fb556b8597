package shared

import android.content.Context
import com.lanvobex.audioplayer.dialogs.HuaweiMigrationActivity
import java.io.File
import java.io.FileNotFoundException

/**
 * The migration's folders: the source is the files folder that the huawei package keeps on shared storage beside
 * this app's, the target is this app's own files folder there. inspect walks the source; copy copies one file.
 */
class MigrationInspector(context: Context) {
    @JvmField val target: File = context.getExternalFilesDir(null)!!
    @JvmField val source = File(target.parentFile!!.parentFile, "com.lanvobex.audioplayer.huawei/files")

    /** Counts the source's files and bytes; a missing source throws. Stops early once the dialog cancels. */
    fun inspect(activity: HuaweiMigrationActivity): MigrationInfo {
        if (!source.isDirectory) throw FileNotFoundException(source.path)
        val files = ArrayList<File>()
        var bytes = 0L
        for (f in source.walkTopDown()) {
            if (activity.cancelled) break
            if (f.isFile) { files.add(f); bytes += f.length() }
        }
        // Reading another package's folder needs the storage permission; this app's own folder doesn't.
        return MigrationInfo(files, bytes, !source.startsWith(target.parentFile!!))
    }

    /** Copies one source file to the same place under the target; returns its bytes. */
    fun copy(file: File): Long {
        val out = File(target, file.relativeTo(source).path)
        out.parentFile?.mkdirs()
        return file.copyTo(out, true).length()
    }
}
