package _u5c5

import android.content.Context

import java.lang.ref.WeakReference

/** The application, for code that has no context of its own; set by the application's init. */
object WeakAppHolder {
	@JvmField var appRef: WeakReference<Context>? = null
}
