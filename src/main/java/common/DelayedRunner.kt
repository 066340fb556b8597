package common

import android.os.Handler
import android.os.Looper

/** Runs tasks later on the main thread. */
object DelayedRunner {
	private val handler = Handler(Looper.getMainLooper())

	@JvmStatic fun postDelayed(task: Runnable, delayMs: Long) {
		handler.postDelayed(task, delayMs)
	}
}
