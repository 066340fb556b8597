// Stand-in for RuStore's in-app payments (a store service that isn't rebuilt here). Like the Google Play stand-in
// it holds no purchase and sells nothing: the app stays a trial.
package common

import android.content.Context

class RustoreIap private constructor() : Iap(8) {
	override fun refresh() {
		pending = false
	}

	override fun purchase(context: Context): Boolean = false

	companion object {
		@JvmField val instance = RustoreIap()
	}
}
