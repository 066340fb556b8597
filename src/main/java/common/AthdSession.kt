package common

import android.content.Context
import android.util.Log

/**
 * The hi-res output's session with its device: it follows the pipeline's events (16 built,
 * 17 ending, 18/19 reconfigured, 20 released), and is open from a build to a release.
 */
class AthdSession(@JvmField val context: Context) {

	@JvmField
	@Volatile
	var state = 0

	@JvmField
	@Volatile
	var isOpen = false

	fun setState(event: Int, log: Boolean) {
		state = event
		isOpen = event != 20 && event != 17
		if (log) Log.i("AthdSession", "event=$event open=$isOpen")
	}
}
