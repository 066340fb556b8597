package _u5c5

import java.io.File
import java.io.FileFilter

/** Walks a folder with listFiles(); [kind] 1 deletes each file met (the compiled shader cache of an older version) and keeps none. */
class ShaderFileFilter(@JvmField val kind: Int) : FileFilter {
	override fun accept(file: File): Boolean {
		if (kind == 1) file.delete()
		return false
	}
}
