package common

/** The player's preferences (file "player"). */
class PlayerPrefs private constructor() : PrefsPlugin("player") {
	companion object {
		@JvmField val instance = PlayerPrefs()

		@JvmField val installTime = LongOption(instance, "install_time", 0L)
		@JvmField val language = StringOption(instance, "lang", null)
		@JvmField val resumeOnStart = BoolOption(instance, "resume_on_start", false)
		@JvmField val resumeOnActivity = BoolOption(instance, "resume_on_activity", false)
		@JvmField val supportedFormats = IntOption(instance, "supported_formats", 0)
		@JvmField val legacyOutputFix = BoolOption(instance, "legacy_output_fix", false)
		@JvmField val outputMixMode = IntOption(instance, "output_mix_mode", 0)
		@JvmField val bufferPreset = IntOption(instance, "buf_preset", 0)
		@JvmField val headsetPlugDetect = BoolOption(instance, "headset_plug_detect", false)
		@JvmField val headsetUnplugHack = BoolOption(instance, "headset_unplug_hack", false)
		@JvmField val themeAssetsMode = IntOption(instance, "theme_assets_mode", 1)
		@JvmField val lockScreenControls = BoolOption(instance, "lock_screen_controls", true)
		@JvmField val tabletLayout = BoolOption(instance, "tablet_layout", false)
		@JvmField val startScreen = IntOption(instance, "start_screen", 0)
		@JvmField val listHeaders = BoolOption(instance, "list_headers", false)
		@JvmField val folderArt = BoolOption(instance, "folder_art", false)
		@JvmField val tagArt = BoolOption(instance, "tag_art", false)
		@JvmField val largeArtCache = BoolOption(instance, "large_art_cache", false)
		@JvmField val gapless = BoolOption(instance, "gapless", false)
		@JvmField val crossfade = BoolOption(instance, "crossfade", false)
		@JvmField val autoMix = BoolOption(instance, "auto_mix", false)
		@JvmField val hwFormatting = BoolOption(instance, "hw_formatting", true)
		@JvmField val hwVolume = BoolOption(instance, "hw_volume", true)
		@JvmField val usbSniffing = BoolOption(instance, "usb_sniffing", false)
		@JvmField val resampledMix = BoolOption(instance, "resampled_mix", true)
		@JvmField val forceMixMode = BoolOption(instance, "force_mix_mode", false)
		@JvmField val noLargeNotifyImage = BoolOption(instance, "no_large_notify_image", false)
		@JvmField val duckMode = IntOption(instance, "duck_mode", 0)
		@JvmField val btSyncDelay = IntOption(instance, "bt_sync_delay", 0)
		@JvmField val timerAvailable = BoolOption(instance, "timer_available", false)
		@JvmField val sleepTimerPreset = IntOption(instance, "sleep_timer_preset", 0)
		@JvmField val splitCharsArtist = StringOption(instance, "split_chars_artist", null)
		@JvmField val splitCharsGenre = StringOption(instance, "split_chars_genre", null)
		@JvmField val splitCharsComposer = StringOption(instance, "split_chars_composer", null)
		@JvmField val smartTags = BoolOption(instance, "smart_tags", true)
		@JvmField val sessionTimeout = IntOption(instance, "session_timeout", 0)
		@JvmField val blurEffects = BoolOption(instance, "blur_effects", true)
		@JvmField val startDelay = IntOption(instance, "start_delay", 0)
		@JvmField val powerSaveOff = BoolOption(instance, "power_save_off", false)
		@JvmField val halTweaks = BoolOption(instance, "hal_tweaks", false)
		@JvmField val hideExclusiveHint = BoolOption(instance, "hide_exclusive_hint", false)
		@JvmField val decoderWorkaround = BoolOption(instance, "decoder_workaround", false)

		/** The mask of the audio formats the scanner and player take. */
		@JvmStatic fun setSupportedFormats(mask: Int) {
			supportedFormats.set(mask)
		}
	}
}
