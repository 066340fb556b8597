package common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** One background thread for the app's small jobs, run in order. */
object BackgroundExecutor {
	@JvmField val executor: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "BackgroundExecutor").apply { isDaemon = true } }
}
