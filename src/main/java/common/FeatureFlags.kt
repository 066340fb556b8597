package common

/** The user's display and skin options (preference file "features"). */
object FeatureFlags : PrefsPlugin("features") {
	@JvmField val autoSwitchSkin = BoolSetting(this, "auto_switch_skin", false)
	@JvmField val skinId = IntSetting(this, "skin_id", 0)
	@JvmField val skinPackage = StringSetting(this, "skin_pak", null)
	@JvmField val skipAnimation = BoolSetting(this, "skip_animation", false)
	@JvmField val keepScreenOn = BoolSetting(this, "keep_screen_on", false)
	@JvmField val fullscreen = BoolSetting(this, "fullscreen", false)
	@JvmField val edgeToEdge = BoolSetting(this, "edge_to_edge", true)
	/** 1 portrait, 2 landscape, anything else follows the device. */
	@JvmField val orientation = IntSetting(this, "orientation", 0)
	@JvmField val reloadSkin = BoolSetting(this, "reload_skin", false)
}
