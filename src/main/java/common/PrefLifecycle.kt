package common

/**
 * A preference told of its settings activity's lifecycle; [onActivityDestroy] is the last call it gets.
 */
interface PrefLifecycle {
	fun onActivityResume()

	fun onActivityStart()

	fun onActivityStop()

	fun onActivityDestroy()
}
