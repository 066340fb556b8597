package _u5c5

import java.io.File

/** The folder of the preference files kept outside SharedPreferences ("fsprefs" in the files dir). */
object FsPrefs {
	@JvmField var dir: File? = null
}
