package common

import java.io.File

object ClickHelper {
	/** The folder [name] inside [dir], or null when there is no such folder. */
	@JvmStatic fun getChildDir(dir: File, name: String): File? {
		val child = File(dir, name)
		return if (child.isDirectory) child else null
	}
}
