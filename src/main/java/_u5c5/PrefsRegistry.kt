package _u5c5

import android.content.SharedPreferences

/** The preference files by name, each opened once through [factory]. */
class PrefsRegistry {
	private val files = HashMap<String, SharedPreferences>()

	/** Null while no factory is set. */
	fun getPreferences(name: String?): SharedPreferences? {
		val f = factory ?: return null
		val key = name ?: "default"
		synchronized(files) {
			return files.getOrPut(key) { f.open(key) }
		}
	}

	companion object {
		@JvmField var factory: PrefsFactory? = null
		@JvmField val instance = PrefsRegistry()
	}
}
