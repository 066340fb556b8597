package _u5c5

/** A [callback] that MainThreadExecutor runs once the main thread is first idle; [priority] orders hooks. */
class LifecycleHook(@JvmField val priority: Int, @JvmField val callback: Runnable) : Runnable {
	override fun run() {
		callback.run()
	}
}
