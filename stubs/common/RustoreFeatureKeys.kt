// Stand-in for RuStore's payments client (a store service that isn't rebuilt here): its restore finds no purchase
// of this app, so a restore changes nothing and the app stays a trial. Nothing but its own calls changes its answer.
package common

import _u5c5.Restorer
import android.content.Context

object RustoreFeatureKeys {
	@JvmField val purchaseKey: Restorer = object : Restorer(8) {
		private var connected = false

		override fun start() {
			connected = true
		}

		override fun stop() {
			connected = false
		}

		override fun queryPurchases(context: Context): List<String> = emptyList()
	}
}
