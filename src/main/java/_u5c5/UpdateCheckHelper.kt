package _u5c5

import android.content.Context
import android.util.Log

/**
 * The check for a newer version of the app ("UpdateCheckHelper" service). The maker's update server is not reachable
 * from this build, so a check finds no update: [state] stays 0, "no update known".
 */
class UpdateCheckHelper(@JvmField val context: Context) {
	/** When the last check was asked for. */
	@JvmField var lastCheck = 0L

	fun scheduleCheck(flag: Any?, force: Boolean) {
		lastCheck = System.currentTimeMillis()
		Log.w("UpdateCheckHelper", "no update server, flag=$flag force=$force")
	}

	companion object {
		@JvmField var state = 0
	}
}
