package _u5c5

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

/**
 * Opens preference files. [kind] 5 opens them from the base context of [context], so an application that routes
 * its own getSharedPreferences() here does not call itself.
 */
class PrefsFactory(@JvmField val kind: Int, @JvmField val context: Context) {
	fun open(name: String): SharedPreferences {
		val c = context
		val base = if (kind == 5 && c is ContextWrapper && c.baseContext != null) c.baseContext else c
		return base.getSharedPreferences(name, Context.MODE_PRIVATE)
	}
}
