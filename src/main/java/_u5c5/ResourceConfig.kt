package _u5c5

import android.content.res.Configuration

/**
 * The part of a Configuration that the app's resources depend on. It is custom when the app draws at its own
 * scale (AppUtils.getScalePercent() other than 100) or in its own language ([language] set).
 */
class ResourceConfig {
	@JvmField var densityDpi = 0
	@JvmField var fontScale = 1f
	@JvmField var locale: java.util.Locale? = null
	@JvmField var nightMode = 0
	@JvmField var language: String? = null

	fun isCustom(): Boolean = AppUtils.getScalePercent() != 100 || !language.isNullOrEmpty()

	fun set(configuration: Configuration) {
		densityDpi = configuration.densityDpi
		fontScale = configuration.fontScale
		locale = configuration.locales[0]
		nightMode = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
	}

	fun set(other: ResourceConfig) {
		densityDpi = other.densityDpi
		fontScale = other.fontScale
		locale = other.locale
		nightMode = other.nightMode
		language = other.language
	}

	/** A new density or font scale needs the activities made again; with [strict], a new locale too. */
	fun requiresRestart(base: ResourceConfig, strict: Boolean): Boolean =
		densityDpi != base.densityDpi || fontScale != base.fontScale || strict && locale != base.locale
}
