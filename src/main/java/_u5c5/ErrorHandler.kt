package _u5c5

import android.util.Log

/** Logs the failure of a [Task]. */
class ErrorHandler {
	fun onError(task: Task, t: Throwable) {
		Log.e("Task", "$task failed", t)
	}
}
