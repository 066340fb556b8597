package common

/** The user interface's preferences (file "ui"). */
object UiPrefs : PrefsPlugin("ui") {
	@JvmField val skinPackage = StringOption(this, "theme_pak", null)
	@JvmField val theme = IntOption(this, "theme_id", 0)
	@JvmField val themeVariant = IntOption(this, "theme_variant", 0)
	@JvmField val notifyTimeout = IntOption(this, "notify_timeout", 0)
	@JvmField val notifyTimeoutMs = IntOption(this, "notify_timeout_ms", 0)
	@JvmField val exitDelay = IntOption(this, "exit_delay", 0)
	@JvmField val exitDelayMs = IntOption(this, "exit_delay_ms", 0)
	@JvmField val stabilizerMode = IntOption(this, "stabilizer_mode", 0)
	@JvmField val showVolumeHint = BoolOption(this, "show_volume_hint", true)
	@JvmField val multiArtProviders = BoolOption(this, "multi_art_providers", false)
	@JvmField val hwButtonsPage = BoolOption(this, "hw_buttons_page", false)
	@JvmField val aaButtonPort = IntArrayOption(this, "aa_button_port") { defaultAaButtonPort() }
	@JvmField val commandsHistory = StringArrayOption(this, "commands_history")
	@JvmField val basicNotification = BoolOption(this, "basic_notification", false)
	@JvmField val aaMode = IntOption(this, "aa_mode", 0)

	/** The five album art button slots in portrait, in their default order. */
	@JvmStatic fun defaultAaButtonPort(): IntArray = intArrayOf(0, 1, 2, 3, 4)

	@JvmStatic fun setCommandsHistory(history: Array<String>) {
		@Suppress("UNCHECKED_CAST")
		commandsHistory.set(history as Array<String?>)
	}
}
