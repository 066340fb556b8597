package _u5c5

/** Holds the app-wide preferences, which [aggregator] opens on first use. */
class TypedPrefsManager(factory: LazyFactory) {
	@JvmField val aggregator: Lazy<LazyFactory> = lazyOf(factory)

	companion object {
		@JvmField var prefsFactory: PrefsFactory? = null
	}
}
