package common

import android.util.Log

object LogUtils {
	@JvmStatic fun logError(msg: String, arg: Any?, tag: String) {
		Log.e(tag, msg + arg)
	}

	@JvmStatic fun warn(tag: String, msg: String) {
		Log.w(tag, msg)
	}

	/** [label] followed by [id] in hex, e.g. "busId=0x7f0a0001". */
	@JvmStatic fun formatId(id: Int, label: String): String = label + "0x" + Integer.toHexString(id)
}
