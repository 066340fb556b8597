package _u5c5

import java.util.concurrent.Executor

/** Work that runs once on [executor]; a failure goes to the handler given to [start]. */
abstract class Task {
	@JvmField var executor: Executor? = null

	protected abstract fun run()

	fun start(handler: ErrorHandler) {
		val e = executor ?: throw IllegalStateException("no executor")
		e.execute {
			try {
				run()
			} catch (t: Throwable) {
				handler.onError(this, t)
			}
		}
	}
}
