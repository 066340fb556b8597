package _u5c5

/** The store the app's licence was last reported from (1 and 9 Google Play, 2 website, 7 Huawei, 8 RuStore; 0 none). */
object PurchaseTracker {
	@JvmField var storeTag = 0

	@JvmStatic fun setStoreTag(tag: Int) {
		storeTag = tag
	}
}
