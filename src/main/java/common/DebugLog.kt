package common

import android.util.Log

/** Debug lines for the log. */
object DebugLog {
	@JvmStatic fun log(tag: String, msg: String) {
		Log.d(tag, msg)
	}

	/** [level] 1 is a warning, other levels are debug lines; [prefix] goes before [msg]. */
	@JvmStatic fun log(level: Int, tag: String, prefix: String, msg: String) {
		if (level == 1) Log.w(tag, prefix + msg) else Log.d(tag, prefix + msg)
	}
}
