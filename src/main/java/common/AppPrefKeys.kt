package common

/** The application's own bookkeeping settings (preference file "app"). */
object AppPrefKeys : PrefsPlugin("app") {
	@JvmField val store: PrefsPlugin = this
	/** The build number that last ran; -1 before the first run. */
	@JvmField val lastVersion = IntSetting(this, "last_version", -1)
	@JvmField val previousVersion = IntSetting(this, "previous_version", -1)
	/** The Android SDK that last ran; 0 while none was recorded. */
	@JvmField val lastSdkInt = IntSetting(this, "last_sdk_int", 0)
	@JvmField val sdkCheckState = IntSetting(this, "sdk_check_state", 0)
	@JvmField val updateCheckEnabled = BoolSetting(this, "update_check", true)
	@JvmField val lastUpdateCheck = LongSetting(this, "last_update_check", 0L)
	@JvmField val updateCheckFlag = IntSetting(this, "update_check_flag", 0)
	@JvmField val ignorePermissionErrors = BoolSetting(this, "ignore_permission_errors", false)
	/** The headset microphone's button controls playback (HeadsetMicroService). */
	@JvmField val headsetMicPref = EnabledSetting(this, "headset_mic", false)
	@JvmField val headsetMicPrefAlt = EnabledSetting(this, "headset_mic_alt", false)
	@JvmField val unrestrictedDelete = BoolSetting(this, "unrestricted_delete", false)
	/** Chromecast output: always send the album art, and send the extra track info. */
	@JvmField val FORCE_CC_AA = BoolSetting(this, "force_cc_aa", false)
	@JvmField val CC_EXTRA_INFO = BoolSetting(this, "cc_extra_info", false)
	@JvmField val errorReportEnabled = BoolSetting(this, "error_report", true)
	/** The main screen posts its delayed step (PhaseRunnable 11) after its content is set. */
	@JvmField val delayedPhaseFlag = EnabledSetting(this, "delayed_phase", true)
	/** The main screen puts the window's own callback back on stop when the lock screen helper is inactive. */
	@JvmField val windowCallbackFlag = EnabledSetting(this, "window_callback", true)
	/** The welcome screen's record of a purchase it was told of; nothing reads it to unlock anything. */
	@JvmField val purchased = BoolSetting(this, "purchased", false)
	@JvmField val hidePromo = BoolSetting(this, "hide_promo", false)
	/** The media browser: the system UI may browse (Android 11 on); categories show as a grid; the root's categories (RestLibrary types as bits); the shuffle item's icon and its mode */
	@JvmField val systemUiAllowed = BoolSetting(this, "browse_system_ui", true)
	@JvmField val browseGridStyle = BoolSetting(this, "browse_grid", false)
	@JvmField val categoryMask = IntSetting(this, "browse_categories", 0x7ffe)
	@JvmField val shuffleEnabled = BoolSetting(this, "browse_shuffle_icon", false)
	@JvmField val shuffleMode = IntSetting(this, "browse_shuffle_mode", 2)
	/** A car or assistant host has browsed once; then the car settings' automatic setup is off */
	@JvmField val autoSetupDone = BoolSetting(this, "auto_setup_done", false)
	@JvmField val autoPrefs = EnabledSetting(this, "auto_prefs", true)
}
