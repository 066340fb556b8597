package _u5c5

import android.content.Context

/**
 * A store's restore of this app's purchase: connected while its row is on screen ([start] .. [stop]), it asks the
 * store for the purchases the account holds. A restore that finds none changes nothing.
 */
abstract class Restorer(@JvmField val store: Int) {
	@JvmField var inProgress = false
	/** How many purchases the store answered at the last restore; -1 while none was asked. */
	@JvmField var lastFound = -1

	abstract fun start()

	abstract fun stop()

	/** The purchases of this app the store holds for the account. */
	protected abstract fun queryPurchases(context: Context): List<String>

	fun restore(context: Context) {
		inProgress = true
		BehaviorUtils.busy = true
		try {
			lastFound = queryPurchases(context).size
		} finally {
			inProgress = false
			BehaviorUtils.busy = false
		}
	}
}
