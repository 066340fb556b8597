package common

import android.content.Context

import java.io.File

object FileUtils {
	/** The app's private data folder. */
	@JvmStatic fun dataDir(context: Context): File = context.filesDir.parentFile ?: context.filesDir

	/** Deletes [child] of [dir] with everything under it; true when nothing is left. */
	@JvmStatic fun deleteRecursive(dir: File, child: String): Boolean {
		val f = File(dir, child)
		return !f.exists() || f.deleteRecursively()
	}
}
