package common

import android.content.Context

/**
 * A store's in-app billing as the buy rows use it: the store's code (1 Google Play, 8 RuStore), whether a purchase
 * awaits its payment, and the store's purchase flow.
 */
abstract class Iap(@JvmField val store: Int) {
	/** A purchase was made and awaits its payment. */
	@JvmField var pending = false

	/** Asks the store again for this app's purchases. */
	abstract fun refresh()

	/** Starts the store's purchase flow; false when the store doesn't sell here. */
	abstract fun purchase(context: Context): Boolean
}
