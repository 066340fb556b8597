package _u5c5

import com.lanvobex.audioplayer.preference.TypedPrefs

import unnamed.DefaultPrefsInitializer
import unnamed.RestLibrary
import unnamed.SortSettings

/**
 * The app-wide preferences, handed out as the "TypedPrefsManager" service: the typed static fields of [TypedPrefs],
 * the visualizer preset list's sort order ([SortSettings.Counter]) and the library lists' settings ([RestLibrary.LibraryConstants]),
 * kept in step with the app's default preference file (unnamed.TypedPrefsManager, whose callers commit them), which
 * [aggregator] also opens on first use (the "__prefs" service), so a value written there reaches the fields. At the start the preference screens' defaults
 * are written, then the fields are read.
 */
class TypedPrefsManager(factory: LazyFactory) : unnamed.TypedPrefsManager(getPrefs(factory.context)) {
	@JvmField val aggregator: Lazy<LazyFactory> = lazyOf(factory)

	init {
		DefaultPrefsInitializer.initDefaults(factory.context)
		TypedPrefs.InitGuard.markInitialized()
		register(TypedPrefs::class.java)
		register(SortSettings.Counter::class.java) // the visualizer preset list's sort order, which its sort option commits
		register(RestLibrary.LibraryConstants::class.java) // the library lists' sorts, limits and search categories, which the list options write
		loadAll()
	}

	companion object {
		@JvmField var prefsFactory: PrefsFactory? = null
	}
}
