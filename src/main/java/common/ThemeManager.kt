package common

import _u5c5.ResourceConfig
import _u5c5.ResourceRefresher

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.plugin.SkinInfo


import org.xmlpull.v1.XmlPullParser

import java.util.Locale

/**
 * The application's theme: the skin and theme it applies, the language the user chose over the system's, and the
 * configuration the resources were made for. [version] grows with each change, so an activity made before it
 * knows it is out of date.
 */
class ThemeManager(@JvmField val context: ContextWrapper, @JvmField val app: BaseApplication?) : unnamed.ThemeManager(context as android.app.Application) {
	/** The configuration that the app's resources were made for ([baseConfig]) and the scratch one of a change. */
	class ConfigState {
		@JvmField val baseConfig = ResourceConfig()
		@JvmField val newConfig = ResourceConfig()
		@JvmField var displayInfo: DisplayMetrics? = null
		@JvmField var skinResources: Resources? = null
		private val applied = ResourceConfig()

		fun update(config: ResourceConfig) {
			baseConfig.set(config)
		}

		/** One bit a changed part, against what was applied last: 1 density, 2 font scale, 4 locale, 8 night mode. */
		fun computeChanges(config: ResourceConfig, all: Boolean): Int {
			var changes = 0
			if (all || config.densityDpi != applied.densityDpi) changes = changes or 1
			if (all || config.fontScale != applied.fontScale) changes = changes or 2
			if (all || config.locale != applied.locale) changes = changes or 4
			if (all || config.nightMode != applied.nightMode) changes = changes or 8
			applied.set(config)
			return changes
		}

		fun updateMetrics(configuration: Configuration, metrics: DisplayMetrics?, resources: Resources?) {
			if (resources == null) return
			@Suppress("DEPRECATION")
			resources.updateConfiguration(configuration, metrics ?: resources.displayMetrics)
		}
	}

	@JvmField val configState = ConfigState()
	@JvmField var languageOverride: String? = null
	@JvmField var overrideLocale: Locale? = null
	@JvmField var lastLocale: Locale? = null
	@JvmField var nightMode = 0
	@JvmField var theme: Resources.Theme? = null
	/** The app's theme before any blending, which the main screen starts its theme from. */
	@JvmField var baseTheme: Resources.Theme? = null
	@JvmField var resources: Resources? = null
	@JvmField var themeId = 0
	@JvmField var version = 0
	/** The resources the activities' themes are made from; other ones make an activity out of date. */
	@JvmField var themeKey: Resources? = null
	/** The skin file's modification time when it was loaded; a changed time makes the activities reload it. */
	@JvmField var skinFileTime = 0L
	/** The preferences of the skin in use. */
	@JvmField var skinPrefs: SharedPreferences? = null
	/** The container the theme list knows the applied skin by: its package, or the app's label for a built-in skin. */
	@JvmField var skinPackage: String? = null

	/**
	 * Applies the stored theme: [skinPackage] null is the built-in skin, [themeId] 0 the manifest's theme. The
	 * language the user chose in the settings (TypedPrefs.lang) overrides the system's.
	 */
	fun init(skinPackage: String?, themeId: Int, variant: Int, applyLanguage: Boolean, applyTheme: Boolean, notify: Boolean, force: Boolean) {
		val res = context.baseContext.resources
		val config = res.configuration
		lastLocale = config.locales[0]
		nightMode = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
		configState.baseConfig.set(config)
		configState.computeChanges(configState.baseConfig, true)
		configState.skinResources = res
		resources = res
		themeKey = res
		if (applyLanguage) applyLanguage(com.lanvobex.audioplayer.preference.TypedPrefs.lang)
		configState.baseConfig.language = languageOverride
		this.themeId = if (themeId != 0) themeId else context.applicationInfo.theme
		skinInfo = loadBuiltinSkin(res, this.themeId)
		this.skinPackage = if (skinPackage.isNullOrEmpty()) builtinContainer() else skinPackage
		if (applyTheme) {
			val t = res.newTheme()
			if (this.themeId != 0) t.applyStyle(this.themeId, true)
			theme = t
			baseTheme = t
			app?.applyTheme(this, skinPackage, this.themeId, t)
		}
		if (notify) notifyChanged()
	}

	/** Loads the skin [skinPackage] with [styleRes] and [prefs] again, as [init] does, and notes its file time. */
	fun reloadSkin(skinPackage: String?, styleRes: Int, prefs: SharedPreferences?, applyLanguage: Boolean, applyTheme: Boolean, notify: Boolean, force: Boolean) {
		skinPrefs = prefs
		init(skinPackage, styleRes, 0, applyLanguage, applyTheme, notify, force)
		val path = skinInfo?.filePath
		skinFileTime = if (path.isNullOrEmpty()) 0L else java.io.File(path).lastModified()
	}

	/**
	 * Switches to the skin [skinPackage] with its theme [themeId], as an API launch's theme_pak/theme_id ask: the choice
	 * is kept in the ui prefs and applied as [init] does. [skipAnimation] is for the screens that follow.
	 */
	fun applyTheme(skinPackage: String?, themeId: Int, skipAnimation: Boolean, applyLanguage: Boolean, applyTheme: Boolean, force: Boolean, notify: Boolean) {
		UiPrefs.skinPackage.set(skinPackage)
		if (themeId != 0) UiPrefs.theme.set(themeId)
		init(skinPackage, themeId, 0, applyLanguage, applyTheme, notify, force)
	}

	/** Applies the skin chosen in the settings ([themePak] its container, [themeId] its style) with the stored language. */
	fun initTheme(themePak: String?, themeId: Int) = initThemeAndLang(themePak, themeId, com.lanvobex.audioplayer.preference.TypedPrefs.lang, true)

	/**
	 * As [initTheme], with the language [langTag]; a built-in skin (named by the app's label or package) is applied as
	 * no skin package, and no theme (0: the language alone changed) keeps the skin in use. The choice is kept as
	 * [applyTheme] keeps it.
	 */
	fun initThemeAndLang(themePak: String?, themeId: Int, langTag: String?, force: Boolean) {
		val pak = if (themeId != 0) themePak else skinPackage
		val builtin = pak.isNullOrEmpty() || pak == builtinContainer() || pak == context.packageName
		applyTheme(if (builtin) null else pak, if (themeId != 0) themeId else this.themeId, false, false, true, force, true)
		applyLanguage(langTag)
	}

	/** The container of the app's own skins, as SkinDiscovery names them: the app's label. */
	private fun builtinContainer() = context.applicationInfo.loadLabel(context.packageManager).toString()

	/** The built-in skin of skins.xml whose style is [styleRes], else its first one: the skin the activities take their theme from. */
	private fun loadBuiltinSkin(res: Resources, styleRes: Int): SkinInfo? {
		val xpp = res.getXml(R.xml.skins)
		var first: SkinInfo? = null
		try {
			var index = 0
			while (xpp.next() != XmlPullParser.END_DOCUMENT) {
				if (xpp.eventType != XmlPullParser.START_TAG || xpp.name != "skin") continue
				val skin = SkinInfo(index++)
				if (!skin.parseSkinXml(context.packageManager, context.applicationInfo, xpp, res, context.packageName, null, true, 0)) continue
				if (skin.styleRes == styleRes) return skin
				if (first == null) first = skin
			}
		} finally {
			xpp.close()
		}
		return first
	}

	/** Bits from [ConfigState.computeChanges]: any change makes the activities out of date. */
	fun applyChanges(changes: Int) {
		if (changes != 0) version++
	}

	/** Makes [language] the app's locale; true when the locale changed. Empty or "_default_" is the system's, brought back after a chosen one. */
	fun applyLanguage(language: String?): Boolean {
		if (language.isNullOrEmpty() || language == "_default_") {
			languageOverride = null
			if (overrideLocale == null) return false
			overrideLocale = null
			Locale.setDefault(Resources.getSystem().configuration.locales[0])
			ResourceRefresher.refresh()
			return true
		}
		languageOverride = language
		val locale = Locale.forLanguageTag(language.replace('_', '-'))
		overrideLocale = locale
		if (locale == Locale.getDefault()) return false
		Locales.setLanguage(language)
		ResourceRefresher.refresh()
		return true
	}

	/** A theme of [res] with the manifest's theme and [skin]'s style over it. */
	fun createTheme(res: Resources?, skin: SkinInfo): Resources.Theme {
		val t = (res ?: context.resources).newTheme()
		if (themeId != 0) t.applyStyle(themeId, true)
		if (skin.styleRes != 0) t.applyStyle(skin.styleRes, true)
		return t
	}

	/**
	 * The main screen's blended theme for a built-in skin: the skin's theme over [res]. It is made for one orientation
	 * ([portrait]); the screen keeps which one and is made again when the window turns.
	 */
	fun createBlendedTheme(res: Resources?, skin: SkinInfo, portrait: Boolean): Resources.Theme = createTheme(res, skin)

	fun notifyChanged() {
		version++
	}

	override fun getThemeId() = themeId

	/** The change count a screen keeps to see, on its next start, that the theme changed since it was made. */
	override fun getLayoutId() = version

	override fun onThemeChanged() = notifyChanged()

	/** A skin file changed since it was loaded makes the activities out of date. */
	override fun onStart() {
		val path = skinInfo?.filePath
		if (!path.isNullOrEmpty() && java.io.File(path).lastModified() != skinFileTime) notifyChanged()
	}

	/** Makes the theme again from the skin in use, so skin options changed meanwhile are applied. */
	override fun onStop() {
		theme = createTheme(resources, skinInfo ?: return)
	}

	companion object {
		@JvmField var verbose = false

		/** A stored theme id of an older version that names no style of this build becomes [themeRes]. */
		@JvmStatic fun migrateTheme(context: Context, prevVersion: Int, themeRes: Int, save: Boolean) {
			val stored = UiPrefs.theme.value
			if (prevVersion <= 0 || stored == 0) return
			val valid = try {
				context.resources.getResourceTypeName(stored) == "style"
			} catch (e: Resources.NotFoundException) {
				false
			}
			if (!valid) UiPrefs.theme.set(themeRes)
		}
	}
}
