package common

import android.content.SharedPreferences

import _u5c5.WeakAppHolder

/** The user's display and skin options (preference file "features"). */
object FeatureFlags : PrefsPlugin("features") {
	@JvmField val autoSwitchSkin = BoolSetting(this, "auto_switch_skin", false)
	/** The skin in use: the ones the Application starts the theme manager with. */
	@JvmField val skinId = UiPrefs.theme
	@JvmField val skinPackage = UiPrefs.skinPackage
	@JvmField val skipAnimation = BoolSetting(this, "skip_animation", false)
	@JvmField val keepScreenOn = DisplayPrefs.keepScreenOn
	@JvmField val fullscreen = DisplayPrefs.fullscreen
	@JvmField val edgeToEdge = BoolSetting(this, "edge_to_edge", true)
	/** 1 portrait, 2 landscape, anything else follows the device. */
	@JvmField val orientation = DisplayPrefs.orientation
	@JvmField val reloadSkin = BoolSetting(this, "reload_skin", false)
	@JvmField val limitClickBehavior = BoolSetting(this, "limit_click_behavior", false)
	@JvmField val sharedItemTransitions = BoolSetting(this, "shared_item_transitions", false)
	@JvmField val sharedMoveUpMode = IntSetting(this, "shared_move_up_mode", 0)
	/** Where added tracks go in a playlist, in the queue and for "play next". */
	@JvmField val playlistInsertPos = IntSetting(this, "playlist_insert_pos", 0)
	@JvmField val queueInsertPos = IntSetting(this, "queue_insert_pos", 0)
	@JvmField val playNextInsertPos = IntSetting(this, "play_next_insert_pos", 0)
}

/**
 * The Display page's screen rows, held where the rows store them: the app-wide preference file, under the rows' keys
 * (TypedPrefs.keep_screen_on, hide_status_bar, orientation); a row's change is taken at once.
 */
object DisplayPrefs : PrefsPlugin("display"), SharedPreferences.OnSharedPreferenceChangeListener {
	override fun prefs(): SharedPreferences? = WeakAppHolder.appRef?.get()?.let { unnamed.TypedPrefsManager.getPrefs(it) }

	@JvmField val keepScreenOn = BoolSetting(this, "keep_screen_on", false)
	@JvmField val fullscreen = BoolSetting(this, "hide_status_bar", false)
	@JvmField val orientation = IntSetting(this, "orientation", 0)

	init {
		prefs()?.registerOnSharedPreferenceChangeListener(this)
	}

	override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
		when (key) {
			keepScreenOn.key -> keepScreenOn.value = prefs.getBoolean(key, false)
			fullscreen.key -> fullscreen.value = prefs.getBoolean(key, false)
			orientation.key -> orientation.value = prefs.getInt(key, 0)
		}
	}
}
