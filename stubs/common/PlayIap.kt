// Stand-in for Google Play's in-app billing (a store service that isn't rebuilt here). It holds no purchase:
// asked again, it finds none pending; asked to sell, it answers that billing is unavailable, so nothing is bought
// and the app stays a trial. Nothing but its own calls changes its answer.
package common

import android.content.Context

class PlayIap private constructor() : Iap(1) {
	/** The store's answer to the last purchase request; [BILLING_UNAVAILABLE] once one was asked. */
	@JvmField var lastResponse = 0

	override fun refresh() {
		pending = false
	}

	override fun purchase(context: Context): Boolean {
		lastResponse = BILLING_UNAVAILABLE
		return false
	}

	companion object {
		const val BILLING_UNAVAILABLE = 3
		@JvmField val instance = PlayIap()
	}
}
