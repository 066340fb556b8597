package _u5c5

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** The app's thread pools, handed out as the "__Executors" service: the data thread of [unnamed.ExecutorProvider] and a pool. */
class Executors : unnamed.ExecutorProvider() {
	private val default: ExecutorService = java.util.concurrent.Executors.newCachedThreadPool { r ->
		Thread(r, "AppExecutor").apply { isDaemon = true }
	}

	fun defaultExecutor(): Executor = default
}
