package _u5c5

import android.content.Context

import java.io.File
import java.lang.ref.WeakReference

/** The context and folder ("fsp" in the files dir) of the typed preference stores. */
object PrefsHolder {
	@JvmField var contextRef: WeakReference<Context>? = null
	@JvmField var dir: File? = null
}
