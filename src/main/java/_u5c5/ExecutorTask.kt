package _u5c5

/** A [Task] that runs [target]; kind 0 is the licence helper's check. */
class ExecutorTask(@JvmField val kind: Int, @JvmField val target: Runnable) : Task() {
	override fun run() {
		target.run()
	}

	override fun toString(): String = "ExecutorTask($kind)"
}
