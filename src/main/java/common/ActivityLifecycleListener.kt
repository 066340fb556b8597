package common

/**
 * A settings row that animates its height: as it leaves its screen, as its size changes and as it first appears.
 */
interface ActivityLifecycleListener {
	/** Returns false when no animation runs; [afterAction] then is the caller's to run. */
	fun animateRemoval(afterAction: (() -> Unit)?): Boolean

	fun isAimatingRemoval(): Boolean

	fun animateSizeChangeOnBind()

	fun animateAppearanceOnceOnBind()
}
