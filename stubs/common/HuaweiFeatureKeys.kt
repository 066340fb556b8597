// Stand-in for Huawei AppGallery's in-app purchases client (a store service that isn't rebuilt here): its restore
// finds no purchase of this app, so a restore changes nothing and the app stays a trial.
package common

import _u5c5.Restorer
import android.content.Context

object HuaweiFeatureKeys {
	@JvmField val purchaseKey: Restorer = object : Restorer(7) {
		override fun start() = Unit

		override fun stop() = Unit

		override fun queryPurchases(context: Context): List<String> = emptyList()
	}
}
