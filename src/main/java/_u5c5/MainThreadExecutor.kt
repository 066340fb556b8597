package _u5c5

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread; registered hooks run once, the first time the main thread is idle. */
object MainThreadExecutor {
	private val handler = Handler(Looper.getMainLooper())

	@JvmStatic fun register(hook: Runnable) {
		Looper.getMainLooper().queue.addIdleHandler {
			hook.run()
			false
		}
	}

	@JvmStatic fun postDelayed(task: Runnable, delayMs: Long) {
		handler.postDelayed(task, delayMs)
	}
}
