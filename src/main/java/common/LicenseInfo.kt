package common

/**
 * The licence state the settings' licence row shows, kept with the rest of it in the licence preferences
 * ([AppConfig]): the check's status, its message, and what a purchase left (its store, code, and a pending one).
 */
object LicenseInfo {
	@JvmField val status: IntSetting = AppConfig.licenseStatus
	@JvmField val message: StringSetting = AppConfig.statusInfo
	/** The store the licence came from (1 and 9 Google Play, 2 the website, 7 AppGallery, 8 RuStore); 0 for none. */
	@JvmField val store = IntSetting(AppConfig, "s", 0)
	@JvmField val licenseCode = StringSetting(AppConfig, "code", null)
	@JvmField val licenseText = StringSetting(AppConfig, "text", null)
	/** Until when (seconds) a purchase awaits its payment; 0 for none. */
	@JvmField val pendingUntil = LongOption(AppConfig, "pending_until", 0L)
	@JvmField val pendingViaIap = BoolSetting(AppConfig, "pending_iap", false)
}
