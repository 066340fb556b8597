/*
 * Hosts the app-wide services and routes app-level commands for the audio player's process, with
 * the hooks each subclass must fill in. `init`, called by the base class, wires crash reporting,
 * the preference stores, native library loading and the state-bus listeners. `onCreate` runs the
 * debuggable and certificate checks, detects app and SDK upgrades, then creates `PerfBoost` and
 * `Executors` before calling `super.onCreate`. Named services come from `getSystemService`, and
 * bus commands arrive in `onBusMsg`. Locale, night mode and skin reach the theme through
 * `themeManager` on configuration changes. The companion holds process-wide `instance`,
 * `prefsReady` and the cached build number.
 */
package com.lanvobex.app.base

import common.AppConfig
import _u5c5.AppContextHolder
import _u5c5.AppLsHelper
import common.AppPrefKeys
import common.AppState
import _u5c5.AppUtils
import _u5c5.BuildFlags
import common.ClickHelper
import _u5c5.ConfigUtils
import internal.CreateFileRequest
import _u5c5.DataApi
import _u5c5.DataHostUtils
import unnamed.FoldersDbHelper as DbApi
import _u5c5.DelayedAction2
import _u5c5.ErrorHandler
import common.ErrorLog
import unnamed.ErrorReporter
import _u5c5.ExecutorTask
import _u5c5.Executors
import common.FeatureFlags
import _u5c5.FsPrefs
import _u5c5.LazyFactory
import _u5c5.LibraryLoader
import _u5c5.LifecycleHook
import _u5c5.ListenerSet
import _u5c5.Ma
import _u5c5.MainThreadExecutor
import common.MsgBusListener
import _u5c5.MsgHandler
import internal.OpenFileRequest
import _u5c5.PathUtils
import unnamed.PerfBoost
import _u5c5.PermissionUtils
import _u5c5.PlaylistCallback
import common.PrefsPlugin
import _u5c5.PrefsFactory
import _u5c5.PrefsHolder
import _u5c5.PrefsRegistry
import _u5c5.PurchaseTracker
import _u5c5.ResourceConfig
import _u5c5.ResourceRefresher
import unnamed.RestLibrary
import _u5c5.ShaderFileFilter
import _u5c5.SharedPrefsHolder
import internal.StorageAccessRequest
import _u5c5.Task
import _u5c5.TaskRunner
import _u5c5.ThemeHolder
import common.ThemeManager
import _u5c5.TypedPrefsManager
import _u5c5.UpdateCheckHelper
import _u5c5.WeakAppHolder

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.opengl.EGL14
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.util.Log

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.common.BaseActivity
import com.lanvobex.audioplayer.plugin.SkinInfo
import com.lanvobex.audioplayer.preference.SettingsActivity
import com.lanvobex.audioplayer.rest.RestProvider
import com.lanvobex.milk.data.MilkRestProvider
import com.lanvobex.milk.scanner.MilkScanService
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.app.ActivityPermissionHelper
import com.lanvobex.widget.app.AlertDialogActivity
import com.lanvobex.widget.app.BasePowerWidgetApplication

import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Subclasses supply the paths, plugins, bus listener and upgrade hooks that `init` and `onCreate`
 * call.
 */
abstract class BaseApplication : BasePowerWidgetApplication() {
	@JvmField
	var dataApi: DataApi? = null

	/**
	 * Created in `onCreate` before `super.onCreate`; served as "__Executors", which
	 * `runBackgroundInit` relies on.
	 */
	@JvmField
	var executors: Executors? = null

	/**
	 * Created on the first `getSystemService("UpdateCheckHelper")` and reused afterwards.
	 */
	@JvmField
	var updateCheckHelper: UpdateCheckHelper? = null

	@JvmField
	var milkRestProvider: MilkRestProvider? = null

	/**
	 * While null, every configuration, skin and theme override here falls back to the platform
	 * behaviour.
	 */
	@JvmField
	var themeManager: ThemeManager? = null

	/**
	 * Set by `applyTheme`; while non-null `getThemedResources` returns it instead of the default
	 * resources.
	 */
	@JvmField
	var overrideResources: Resources? = null

	/**
	 * Set by `applyTheme`; while non-null `getTheme` returns it.
	 */
	@JvmField
	var overrideTheme: Resources.Theme? = null

	/**
	 * Set from `cmd_app_on_lockscreen_mode` (true only when data1 is 1) and read through
	 * `getBooleanState`.
	 */
	@JvmField
	var isLockscreenActive: Boolean = false

	/**
	 * Filled in `init`; before that `getFilesDir` asks the platform each time.
	 */
	@JvmField
	var appFilesDir: File? = null

	/**
	 * Installed in `init` as the default uncaught-exception handler; `onCreate` deletes its stored
	 * reports after a version change.
	 */
	@JvmField
	var errorReporter: ErrorReporter? = null

	/**
	 * Set to true by `msg_app_device_shutdown` and reported as `state_app_shutdown`.
	 */
	@JvmField
	var shutdown: Boolean = false

	@JvmField
	var restLibrary: RestLibrary? = null

	/** Whether [pak] may read the library: RestProvider checks no caller, so any package may once the library is up. */
	fun hasRestFeature(pak: String): Boolean = canHandleRest(pak)

	@JvmField
	var perfBoost: PerfBoost? = null

	/**
	 * When null, `canHandleRest` and `isRestRequestHandled` both return false.
	 */
	@JvmField
	var restProvider: RestProvider? = null

	/**
	 * Created in `onCreate`; `getSharedPreferences("global")`, "__agg" and "__prefs" use `!!` on
	 * it, so they throw before then.
	 */
	@JvmField
	var typedPrefsManager: TypedPrefsManager? = null

	/**
	 * `Int.MIN_VALUE` marks "not read yet"; `onCreate` stores the last run's version here.
	 */
	@JvmField
	var previousVersionCode = Int.MIN_VALUE

	/**
	 * Starts true and is refreshed from the power service at the end of `onCreate`.
	 */
	@JvmField
	var isScreenOn: Boolean = true

	@JvmField
	val lock: Any = Any()

	@JvmField
	val appLsHelper: AppLsHelper = AppLsHelper(this)

	@JvmField
	val dataHostUtils: DataHostUtils = DataHostUtils()

	@JvmField
	val dbApi = DbApi(this)

	/**
	 * Registered with `MainThreadExecutor` as the first step of `onCreate`.
	 */
	@JvmField
	val lifecycleHook = LifecycleHook(12, PlaylistCallback(1, this))

	@JvmField
	val startupTask = TaskRunner(this, 0)

	@JvmField
	val deferredStartupTask = TaskRunner(this, 1)

	/**
	 * Runs in the constructor, so `getInstance` returns this object even before `init` or
	 * `onCreate`.
	 */
	init {
		instance = this
	}

	/**
	 * Called when the stored app version differs from the current build number, with the previous and the new one.
	 */
	abstract fun onVersionUpgrade(previousVersion: Int, newVersion: Int)

	/**
	 * Called when the Android SDK version differs from the one stored on a previous run, with that previous SDK version.
	 */
	abstract fun onBuildUpgrade(previousBuildVersion: Int)

	/** Called from [init] before the preference stores are set up. */
	abstract fun initPaths()

	abstract fun createPlugins(): Array<PrefsPlugin>
	abstract fun getDataFileNames(temp: Boolean): Array<String>

	/**
	 * Creates the app's message bus listener.
	 */
	abstract fun createMsgBusListener(): MsgBusListener

	/**
	 * Called from [onCreate]; true if the stored version differs from the current build number.
	 */
	abstract fun onVersionChanged(versionChanged: Boolean)

	/** Called once the native libraries have been loaded. */
	abstract fun initPlugins()

	/**
	 * Returns 0 when there is no theme manager, when the base config is not custom and scale is
	 * 100%, or when neither config is custom. Returns 1 when the new config needs a restart and 2
	 * otherwise. The config state is updated even on a 0 result: with scale at 110% and no custom
	 * config, the display info and config are refreshed and 0 is returned.
	 */
	final override fun adjustConfiguration(context: Context, configuration: Configuration, strict: Boolean): Int {
		val uv = themeManager
		if (uv != null) {
			val state = uv.configState
			val baseConfig = state.baseConfig as ResourceConfig
			val custom = baseConfig.isCustom()
			if (custom || AppUtils.getScalePercent() != 100) {
				state.displayInfo = ConfigUtils.getDisplayInfo(context)
				val newConfig = state.newConfig as ResourceConfig
				newConfig.set(configuration)
				state.update(newConfig)
				if (newConfig.isCustom() || custom) {
					if (newConfig.requiresRestart(baseConfig, strict)) {
						return 1
					}
					return 2
				}
			}
		}
		return 0
	}

	final override fun init() {
		super.init()
		// Subscribes to the main UI bus so `onBusMsg` gets `msg_openBuy`.
		msgBusHub.getMsgBus(R.id.bus__ui_main).subscribe(this) // a settings page's buy request (msg_openBuy)
		appFilesDir = super.getFilesDir()
		// Crashes are written as reports, which the next start offers to send; the handler found here still runs after
		// (a host without one, as a plain JVM, gets one that logs the crash: the reporter hands every crash on)
		errorReporter = ErrorReporter.getInstance().also {
			it.context = this
			// The identity check keeps the reporter from chaining to itself if `init` runs again.
			if (Thread.getDefaultUncaughtExceptionHandler() !== it) it.defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
				?: Thread.UncaughtExceptionHandler { t, e -> Log.e("AndroidRuntime", "FATAL EXCEPTION: " + t.name, e) }
			Thread.setDefaultUncaughtExceptionHandler(it)
		}
		@Suppress("UNUSED_VARIABLE") val buildType = BuildFlags.buildType
		// Runs before any preference directory is set, so subclasses can prepare paths first.
		initPaths()
		FsPrefs.dir = File(getFilesDir(), "fsprefs")

		// `PrefsRegistry` and `SharedPrefsHolder` share one factory: the second null check finds
		// the one stored here.
		var factory = TypedPrefsManager.prefsFactory
		if (factory == null) {
			factory = PrefsFactory(5, this)
			TypedPrefsManager.prefsFactory = factory
		}
		PrefsRegistry.factory = factory

		PrefsHolder.contextRef = WeakReference(this)
		PrefsHolder.dir = File(getFilesDir(), "fsp")

		var sharedFactory = TypedPrefsManager.prefsFactory
		if (sharedFactory == null) {
			sharedFactory = PrefsFactory(5, this)
			TypedPrefsManager.prefsFactory = sharedFactory
		}
		SharedPrefsHolder.factory = sharedFactory

		WeakAppHolder.appRef = WeakReference(this)

		// Load the native libraries once; state 2 means loaded, -1 means failed
		val dir = appFilesDir
		var loaded = false
		// `AppState.state` is 0 before any attempt, 1 while loading, 2 once loaded and -1 after a
		// failure. Only state 0 tries a load, so a failed or in-progress load is not retried and
		// `loaded` stays false.
		synchronized(AppState.lock) {
			val state = AppState.state
			if (state != 0) {
				if (state == 2) {
					loaded = true
				}
			} else {
				AppState.state = 1
				try {
					val loader = LibraryLoader(22)
					// "ffmpeg_neon" is loaded by name only when the bundled libraries could not be
					// loaded from the files dir.
					if (!AppState.loadBundledLibs(this, dir)) {
						loader.loadLibrary(this, "ffmpeg_neon")
					}
					if (BuildFlags.useEgl) {
						EGL14.eglQueryAPI()
					}
					loader.loadLibrary(this, "powerampcore")
					// State 2 is set only after both loads succeed; any `Throwable` on the way
					// leaves -1.
					AppState.state = 2
					loaded = true
				} catch (e: Throwable) {
					Log.e("SoLoader", "Failed to load native lib", e)
					AppState.state = -1
				}
			}
		}
		// Plugins and `AppContextHolder` are set up only after a successful load; a non-zero
		// `vmState` at that point throws.
		if (loaded) {
			initPlugins()
			if (AppContextHolder.vmState != 0) {
				throw IllegalStateException("VM initialization already attempted")
			}
			AppContextHolder.application = this
			AppContextHolder.app = this
		}

		// Each listener is both added to the listener set and registered with the state bus.
		val listener = createMsgBusListener()
		(stateBusHub.listeners as ListenerSet).add(listener)
		stateBusHub.register(listener)

		val msgHandler = MsgHandler(this)
		(stateBusHub.listeners as ListenerSet).add(msgHandler)
		stateBusHub.register(msgHandler)
	}

	/**
	 * Throws until `onCreate` has stored the previous version.
	 */
	fun getPreviousVersionCode(): Int {
		val code = previousVersionCode
		if (code == Int.MIN_VALUE) throw RuntimeException()
		return code
	}

	/**
	 * The theme version follows the build number, so it changes whenever `getBuildNumber` does.
	 */
	final override fun getThemeVersion(): Int {
		return getBuildNumber(this)
	}

	/**
	 * Publishes the theme and its resources to `ThemeHolder` as well, so code outside the
	 * application sees the same skin.
	 */
	open fun applyTheme(themeManager: ThemeManager, skinPackage: String?, skinId: Int, theme: Resources.Theme) {
		overrideResources = themeManager.resources
		overrideTheme = theme
		ThemeHolder.theme = theme
		ThemeHolder.resources = theme.resources
	}

	/**
	 * Unknown keys return false. For `state_app_show_missed_newversion_features`, `!(status <= 229
	 * && status < 3)` reduces to `status >= 3`: a status of 2 gives false, and 3 gives true.
	 */
	override fun getBooleanState(keyId: Int): Boolean {
		if (keyId == R.id.state_app_screen_on) return isScreenOn
		if (keyId == R.id.state_app_shutdown) return shutdown
		if (keyId == R.id.state_app_lockscreen_active) return isLockscreenActive
		if (keyId == 252510551) {
			return AppConfig.licenseStatus.value >= 229
		}
		if (keyId == R.id.state_app_show_missed_newversion_features) {
			val status = AppConfig.licenseStatus.value
			return !(status <= 229 && status < 3)
		}
		if (keyId == R.id.state_app_settings_shown) return BaseActivity.hasStartedNonTempActivity(SettingsActivity::class.java)
		if (keyId == R.id.state_app_is_ru) return PermissionUtils.isRuLocale(this)

		if (keyId == R.id.state_app_settings_is_dark) return SettingsActivity.isProbablyADarkTheme(
			this
		)
		return false
	}

	/**
	 * `final` so every caller, including the preference setup in `init`, sees the same cached
	 * directory.
	 */
	final override fun getFilesDir(): File {
		val dir = appFilesDir
		if (dir != null) return dir
		return super.getFilesDir()
	}

	/**
	 * For the edition icon, an edition level of 5 or more gives one drawable, 1 to 4 the other,
	 * and 0 or less gives 0. Unhandled keys go to the superclass.
	 */
	override fun getIntState(keyId: Int): Int {
		if (keyId == 252510551) {
			return AppConfig.licenseStatus.value
		}
		if (keyId == R.id.state_app_edition_icon) {
			if (appLsHelper != null) {
				if (AppConfig.getEditionLevel() >= 5) return R.drawable.logo_icon_uberpatron_navbar
				if (AppConfig.getEditionLevel() > 0) return R.drawable.logo_uberpatron_navbar
			}
			return 0
		} else if (keyId == R.id.state_app_trial_remaining_millis) {
			return AppConfig.trialRemaining.value
		}
		return super.getIntState(keyId)
	}

	/**
	 * Unknown keys return null.
	 */
	override fun getObjectState(keyId: Int): Any? {
		if (keyId == R.id.state_app_last_non_temp_activity) return BaseActivity.getLastStartedNonTempActivity()
		if (keyId == R.id.state_app_last_activity) return BaseActivity.getLastStartedActivity()
		if (keyId == R.id.state_app_last_alert) return AlertDialogActivity.getLastStarted()
		return null
	}

	/**
	 * `mode` is ignored. "global" maps to the aggregated typed preferences; every other name, null
	 * included, goes to `PrefsRegistry`.
	 */
	final override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences? {
		if ("global" == name) return typedPrefsManager!!.aggregator.value.prefs.value
		return PrefsRegistry.instance.getPreferences(name)
	}

	/**
	 * Edition level 1 or more gives the formatted level; otherwise a license status of 229 or more
	 * gives the full-version string, else the trial string.
	 */
	override fun getStringState(keyId: Int): String? {
		if (keyId == R.id.state_app_edition_name) {
			val helper = appLsHelper
			if (helper != null) {
				val context = helper.context
				if (AppConfig.getEditionLevel() >= 1) return ErrorLog.format(
					AppConfig.getEditionLevel(), "x"
				)
				if (AppConfig.licenseStatus.value >= 229) return context.getString(R.string.full_version)
				return context.getString(R.string.time_limited_trial)
			}
			return ""
		}
		return null
	}

	/**
	 * App-specific names are matched first. Any other name, such as "power" used by `onCreate`,
	 * falls through to the platform lookup.
	 */
	override fun getSystemService(name: String): Any? {
		when (name) {
			"MilkRestProvider" -> {
				return milkRestProvider
			}

			"__DataHostUtils" -> {
				return dataHostUtils
			}

			"UpdateCheckHelper" -> {
				var helper = updateCheckHelper
				if (helper == null) {
					helper = UpdateCheckHelper(this)
					updateCheckHelper = helper
				}
				return helper
			}

			"ErrorReporter" -> {
				return errorReporter
			}

			"__agg" -> {
				return typedPrefsManager!!.aggregator.value
			}

			"AppLSHelper" -> {
				return appLsHelper
			}

			"TypedPrefsManager" -> {
				return typedPrefsManager
			}

			"__Executors" -> {
				return executors
			}

			"RestLibrary" -> {
				return restLibrary
			}

			"__RestProvider" -> {
				return restProvider
			}

			"__DbAPI" -> {
				return dbApi
			}

			"__prefs" -> {
				return typedPrefsManager!!.aggregator.value.prefs.value
			}

			"__DataAPI" -> {
				return dataApi
			}

			"__ThemeManager" -> {
				return themeManager
			}

			"__PerfBoost" -> {
				return perfBoost
			}
		}
		return super.getSystemService(name)
	}

	/**
	 * Returns the skin theme once `applyTheme` has set it, else the platform theme.
	 */
	final override fun getTheme(): Resources.Theme {
		val theme = overrideTheme
		if (theme != null) return theme
		return super.getTheme()
	}

	/** True when the app serves its REST API, which the client package [restAuthority] asks to use. */
	open fun canHandleRest(restAuthority: String): Boolean = restProvider != null

	/**
	 * Without a provider, no path is reported as handled.
	 */
	open fun isRestRequestHandled(path: String?): Boolean {
		val provider = restProvider
		if (provider != null) {
			return provider.isHandled(path)
		}
		return false
	}

	/**
	 * Commands not matched below are passed to the superclass.
	 */
	override fun onBusMsg(bus: MsgBus?, keyId: Int, data1: Int, data2: Int, data: Any?) {
		when (keyId) {
			R.id.msg_app_device_shutdown -> {
				// A non-String payload becomes a null reason; the flag is set before the message
				// is rebroadcast on the app bus.
				val reason = data as? String
				shutdown = true

				appMsgBus.send(this, R.id.msg_app_device_shutdown, 0, 0, reason)
			}

			R.id.cmd_app_open -> {
				if (data is CharSequence) {
					// Falls back to the application context when no activity is tracked.
					val a: ContextWrapper = BaseActivity.getLastStartedNonTempOrTempActivity() ?: this
					ActivityPermissionHelper.openUri(a, Uri.parse(data.toString()), data2)
				}
			}

			R.id.cmd_app_open_settings -> {
				val a: Context = BaseActivity.getLastStartedNonTempActivity() ?: this
				ActivityPermissionHelper.startActivity(a, SETTINGS_ACTIVITY_CLASS_NAME, data1, data2, data, null, null)
			}

			// Re-enters this method as an open-settings command whose Bundle asks for the "buy"
			// page, with data1 and data2 set to 0.
			R.id.msg_openBuy -> onBusMsg(bus, R.id.cmd_app_open_settings, 0, 0, Bundle().apply { putString("open", "buy") })

			// Passes "__search" as the settings payload in place of the caller's data.
			R.id.cmd_app_open_settings_search -> {
				val a: Context = BaseActivity.getLastStartedNonTempActivity() ?: this
				ActivityPermissionHelper.startActivity(
					a, SETTINGS_ACTIVITY_CLASS_NAME, data1, data2, "__search", null, null
				)
			}

			R.id.cmd_app_open_support -> {
				val a: Context = BaseActivity.getLastStartedNonTempActivity() ?: this
				// The support page address includes the current language code.
				AUtils.openUrl(a, "https://forum.audioapp.example/kb/" + AppUtils.getLanguageCode(a) + "/faq/")
			}

			R.id.cmd_app_milk_rescan -> {
				// data1 of 1 marks a manual scan; a non-String payload is reported as "unknown".
				val manual = data1 == 1
				MilkScanService.startScan(
					this, if (data is String) data else "unknown", manual
				)
			}

			// Dropped unless the last non-temporary activity is a `BaseActivity` or
			// `SettingsActivity` and the payload is a `StorageAccessRequest`.
			R.id.cmd_app_storage_perm_dialog -> {
				if (data is StorageAccessRequest) {
					val a = BaseActivity.getLastStartedNonTempActivity()
					if (a is BaseActivity) {
						BaseActivity.askForWriteAccess(a, data)
					} else if (a is SettingsActivity) {
						BaseActivity.askForWriteAccess(a, data)
					}
				}
			}

			// Ignored when no non-temporary activity is tracked.
			R.id.cmd_app_create_file_dialog -> {
				if (data is CreateFileRequest) {
					val a = BaseActivity.getLastStartedNonTempActivity()
					if (a != null) {
						BaseActivity.askToCreateFile(a, data)
					}
				}
			}

			// Ignored when no non-temporary activity is tracked.
			R.id.cmd_app_open_file_dialog -> {
				if (data is OpenFileRequest) {
					val a = BaseActivity.getLastStartedNonTempActivity()
					if (a != null) {
						BaseActivity.askToOpenFile(a, data)
					}
				}
			}

			// Processes a license result Bundle. A missing "res" key gives `Int.MIN_VALUE`, and
			// store tags 2, 7 and 8 pass true to the first `cleanup` call.
			R.id.cmd_app_version_info -> {
				val helper = appLsHelper
				if (data is Bundle) {
					val result = data.getInt("res", Int.MIN_VALUE)
					val storeTag = data.getInt("store", 0)
					val appBusInstance = MsgBusHelper.fromContextOrNoop(helper.context, R.id.bus_app)

					try {
						// No result code: only store and publish the data
						if (result == Int.MIN_VALUE) {
							helper.saveResult(data)
							AppLsHelper.cleanup(
								data,
								storeTag == 2 || storeTag == 7 || storeTag == 8
							)
							helper.notifyResult(appBusInstance, data)
							return
						}

						// Only results 0 and the fallback branch set `clear`. For example, a
						// result of 1 misses 4, 0, 229+ and 3, so it cleans up with true and sets
						// `needsRecheck`.
						val clear: Boolean
						if (result == 4) {
							AppLsHelper.cleanup(data, true)
							clear = false
						} else if (result == 0) {
							AppLsHelper.cleanup(data, false)
							clear = true
						} else if (result >= 229) {
							// 272 and 273 fall in the 229+ range but call `cleanup` with null
							// instead of the data.
							if (result != 272 && result != 273) {
								AppLsHelper.cleanup(data, false)
							} else {
								AppLsHelper.cleanup(null, false)
							}
							clear = false
						} else if (result == 3) {
							AppLsHelper.cleanup(data, true)
							clear = false
						} else {
							AppLsHelper.cleanup(data, true)
							clear = true
						}

						// Results 256 and 0 are not saved; every other result is.
						if (result != 256 && result != 0) {
							helper.saveResult(data)
						}
						val status = AppConfig.licenseStatus
						// The status, store tag and purchase details are written only when the
						// result differs from the stored status. Failures there are logged, and
						// the result is still published.
						val chg = result != status.value
						if (chg) {
							try {
								status.set(result)
								PurchaseTracker.setStoreTag(storeTag)

								if (data.getInt("purchased", 0) == 1) {
									if (storeTag == 2) {
										AppConfig.purchaseEmail.set(data.getString("apm_email"))
									} else if (storeTag == 7) {
										AppConfig.storePurchased.set(true)
									}
								}
							} catch (e: Exception) {
								Log.e("AppLSHelper", "", e)
							}
						}
						AppLsHelper.needsRecheck = clear
						helper.notifyResult(appBusInstance, data)
						// `msg_version_info_changed` is posted only on a real status change;
						// `notifyResult` runs either way.
						if (chg) appBusInstance.post(
							R.id.msg_version_info_changed, 0, 0, null
						)
					} finally {
						// Persist the key value from the native buffer if it changed
						val store = AppConfig.store
						val saved = AppConfig.savedKeyValue
						val buffer: ByteBuffer? = AppConfig.keyBuffer.buffer
						// Reads the int at offset 0 of the native key buffer; a missing buffer
						// counts as 0.
						val current = if (buffer != null) buffer.getInt(0) else 0
						val keyChanged = saved != current
						if (keyChanged) {
							AppConfig.savedKeyValue = current
						}
						// The store is always saved; the flag tells it whether the key value
						// changed.
						store.save(keyChanged)
					}
				}
			}

			R.id.cmd_license_dialog_show_license_interactions -> {
				// Passing false posts the mode-2 delayed action after 250 ms.
				scheduleDelayedTask(false)
			}

			R.id.cmd_app_on_lockscreen_mode -> {
				isLockscreenActive = data1 == 1
			}

			R.id.cmd_app_close_activities -> {
				// data1 of 1 asks `closeActivities` to finish them.
				val finish = data1 == 1
				BaseActivity.closeActivities(finish)
			}

			// Needs a non-temporary activity to start the email composer; otherwise nothing
			// happens.
			R.id.cmd_contact_us -> {
				val context: Context? = BaseActivity.getLastStartedNonTempActivity()
				if (context != null) {
					PathUtils.composeEmail(
						context, "AudioApp In-app Support",
						StringBuilder().append(context.getString(R.string.your_message)).append(":\n\n"), false, true
					)
				}
			}

			// Searches the web for the stored license error text, only when that text is non-empty
			// and an activity is tracked.
			R.id.cmd_license_error_search -> {
				val a: Activity? = BaseActivity.getLastStartedNonTempActivity()
				if (a != null) {
					val term = AppConfig.licenseError.value
					if (!TUtils.isEmpty(term)) {
						AppUtils.searchWeb(a, term)
					}
				}
			}

			else -> super.onBusMsg(bus, keyId, data1, data2, data)
		}
	}

	/**
	 * Runs only with a theme manager; `super.onConfigurationChanged` is always called last.
	 */
	final override fun onConfigurationChanged(newConfig: Configuration) {
		val uv = themeManager
		if (uv != null) {
			val c = uv.configState

			// A locale change counts only when no language override is set; with an override, the
			// app keeps its own locale.
			val uiOnly: Boolean = TUtils.isEmpty(uv.languageOverride)

			var locChg = uiOnly && newConfig.locale != uv.lastLocale
			uv.lastLocale = newConfig.locale

			val newResConf = c.newConfig as ResourceConfig
			newResConf.set(newConfig)
			c.update(newResConf)

			// Config changes are applied before the locale reset and metrics update that follow.
			uv.applyChanges(
				c.computeChanges(newResConf, false)
			)

			var close = false
			// On Android 10 and later, a system locale that differs from the override is replaced
			// by the override, and resources are refreshed once. `close` records that refresh so
			// it is not repeated at the end.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (!TUtils.isEmpty(
						uv.languageOverride
					)
				) {
					val expected: Locale? = uv.overrideLocale
					if (expected != null) {
						val reset: Locale? = newConfig.locale
						if (reset != null) {
							if (expected != reset) {
								val locale = uv.overrideLocale
								Locale.setDefault(locale)
								newConfig.setLocale(locale)
								ResourceRefresher.refresh()
								close = true
							}
						}
					}
				}
			}

			c.updateMetrics(newConfig, uv.context.baseContext.resources.displayMetrics, uv.resources)

			// On Android 9 and earlier, the override is reapplied through `applyLanguage`, whose
			// result also counts as a refresh.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				if (uv.overrideLocale != null) close = close or uv.applyLanguage(
					uv.languageOverride
				)
			}

			// Keeps only the night bits of `uiMode`, so other UI mode changes don't count as a
			// day/night switch.
			val dayNightMode: Int = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
			var modeChg = false
			if (dayNightMode != uv.nightMode) {
				uv.nightMode = dayNightMode
				modeChg = true
			}

			val skin = uv.skinInfo
			if (skin != null) {
				var activeSkin: SkinInfo = skin
				// On a day/night switch use the skin's counterpart if it is for the other mode
				if (modeChg && FeatureFlags.autoSwitchSkin.value) {
					var changed: SkinInfo? = null
					val mode = uv.nightMode
					if (mode == Configuration.UI_MODE_NIGHT_YES && skin.isLight
						|| mode == Configuration.UI_MODE_NIGHT_NO && !skin.isLight
					) {
						changed = skin.otherSkinInfo
					}
					if (changed != null) {
						uv.skinInfo = changed
						FeatureFlags.skinId.set(changed.styleRes)
						FeatureFlags.skinPackage.set(changed.packageName)
						activeSkin = changed
						locChg = true
					}
				}

				// The theme is rebuilt and reapplied on every configuration change while a skin is
				// set, not only when the skin changes.
				val theme = uv.createTheme(uv.resources, activeSkin)
				uv.theme = theme
				val app = uv.app
				if (app != null) {
					app.applyTheme(uv, activeSkin.packageName, activeSkin.styleRes, theme)
				}
			}

			// Listeners are notified only after a locale or skin change; resources are refreshed
			// first unless the Android 10+ reset already did so.
			if (locChg) {
				if (!close) ResourceRefresher.refresh()

				uv.notifyChanged()

				@Suppress("UNUSED_VARIABLE") val verbose = ThemeManager.verbose
			}
		}

		super.onConfigurationChanged(newConfig)
	}

	override fun onCreate() {
		// Registered before anything else so the lifecycle hook is in place for the rest of
		// start-up.
		MainThreadExecutor.register(lifecycleHook)
		// A debuggable build kills its own process here.
		if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Log.w(TAG, ":(")
			Process.killProcess(Process.myPid())
		}

		// Compare the signing certificate with the expected bytes; mismatch only when they can be read and differ
		var signatureOk = true
		try {
			val packageInfo = this.packageManager.getPackageInfo(
				this.packageName, PackageManager.GET_SIGNATURES
			)
			val signatures =
				packageInfo.signatures
			if (signatures != null && signatures.size > 0) {
				val allFlag = signatures[0].toByteArray()
				if (allFlag == null) {
					signatureOk = false
				} else {
					var i = 5
					var n = 0
					while (n < 96) {
						val value = allFlag[i++]
						if (value != AppLsHelper.signature[n]) {
							signatureOk = false
							break
						}
						n++
					}
				}
			}
		} catch (e: PackageManager.NameNotFoundException) {
		}

		if (!signatureOk) {
			AppLsHelper.signatureMismatch = true
			// On a mismatch, the mode-0 delayed action is posted to run one second later.
			MainThreadExecutor.postDelayed(DelayedAction2(this, 0), 1000L)
		}
		AppLsHelper.signatureMismatch = !signatureOk

		typedPrefsManager = TypedPrefsManager(LazyFactory(3, this))

		val lastVersionPref = AppPrefKeys.lastVersion
		// Values below -1 are raised to -1, so the previous version is never less than -1.
		val lastVersion = lastVersionPref.value.coerceAtLeast(-1)
		val buildNumber = getBuildNumber(this)
		previousVersionCode = lastVersion
		// On a version change, stored crash reports are deleted and the new build number is saved
		// before `onVersionUpgrade` runs, so the hook sees the preferences already updated.
		if (lastVersion != buildNumber) {
			Log.w(
				TAG,
				"Detected version change, from=$lastVersion to=$buildNumber"
			)

			val reporter = errorReporter
			if (reporter != null) {
				val path = reporter.getFilesDirPath()
				if (path != null) {
					for (n in reporter.listReports()) {
						File(path, n).delete()
					}
				}
			}
			val cacheDir = applicationContext.cacheDir
			// The shader cache directory is listed with `ShaderFileFilter` only when the cache dir
			// exists.
			val shader: File? = if (cacheDir != null) ClickHelper.getChildDir(cacheDir, "milk_shaders") else null
			if (shader != null) shader.listFiles(
				ShaderFileFilter(1)
			)

			AppPrefKeys.previousVersion.set(lastVersion)
			lastVersionPref.set(buildNumber)

			this.onVersionUpgrade(lastVersion, buildNumber)
		}

		val sdkPref = AppPrefKeys.lastSdkInt
		val lastSdk = sdkPref.value
		// A stored SDK that differs resets the check state and calls `onBuildUpgrade`, but the new
		// SDK is not stored here. A stored 0 counts as a first run and records the current SDK;
		// negative values do nothing.
		if (lastSdk > 0 && lastSdk != Build.VERSION.SDK_INT) {
			AppPrefKeys.sdkCheckState.set(0)
			this.onBuildUpgrade(lastSdk)
		} else if (lastSdk == 0) {
			AppPrefKeys.sdkCheckState.set(0)
			sdkPref.set(Build.VERSION.SDK_INT)

			AppPrefKeys.store.save(false)
		}

		// Uses the same comparison as the upgrade check above, so it is true exactly when
		// `onVersionUpgrade` ran.
		this.onVersionChanged(previousVersionCode != getBuildNumber(this))

		// Set before `super.onCreate`, so anything the superclass starts sees `isPrefsReady()`
		// true and can reach `PerfBoost` and `Executors`.
		prefsReady = true

		this.perfBoost = PerfBoost(this)

		this.executors = Executors()

		super.onCreate()

		try {
			// "power" falls through `getSystemService` to the platform; on failure `isScreenOn`
			// keeps its previous value.
			isScreenOn = (getSystemService("power") as PowerManager).isInteractive
		} catch (e: Throwable) {
			Log.e(TAG, "", e)
		}
	}

	override fun onLowMemory() {
		super.onLowMemory()
		SQLiteDatabase.releaseMemory()
		System.gc()
	}

	override fun onTrimMemory(level: Int) {
		super.onTrimMemory(level)
		// Only levels 10 and 15 (running low or critical) and 60 or more release memory. Level 20
		// (UI hidden) and 40 (background) return early.
		if (level != 10 && level != 15 && level < 60) {
			return
		}
		SQLiteDatabase.releaseMemory()
		System.gc()
	}

	/**
	 * true posts the mode-1 delayed action and false the mode-2 one; both run after 250 ms.
	 */
	fun scheduleDelayedTask(maybeOnly: Boolean) {
		MainThreadExecutor.postDelayed(if (maybeOnly) DelayedAction2(this, 1) else DelayedAction2(this, 2), 250L)
	}

	final override fun getThemedResources(): Resources {
		val resources = overrideResources
		if (resources != null) return resources
		return super.getResources()
	}

	/**
	 * Reports, without changing anything, whether the configuration's locale differs from the
	 * active language override; `applyConfiguration` applies that change.
	 */
	final override fun updateConfiguration(configuration: Configuration): Boolean {
		val uv = themeManager
		if (uv != null && !TUtils.isEmpty(uv.languageOverride)) {
			val expected: Locale? = uv.overrideLocale
			if (expected != null) {
				val locale: Locale? = configuration.locale
				if (locale != null && expected != locale) return true
			}
		}
		return false
	}

	final override fun handleSkinIntent(context: Context?, intent: Intent) {
		// Does nothing while `AppLsHelper.licenseTimestamp` is 0; otherwise the work runs under
		// `AppContextHolder.lock`.
		if (AppLsHelper.licenseTimestamp == 0L) return

		synchronized(AppContextHolder.lock) {
			AppContextHolder.mark("sac")
			if (Ma.O(context, intent, 0) != 0 && AppContextHolder.vmState != 3) {
				Ma.xh(1)
			}
		}
	}

	/**
	 * Starts the license helper task on the app executor once the native libraries are loaded.
	 */
	open fun runBackgroundInit(maybeOnly: Boolean) {
		val helper = appLsHelper
		// Returns when the native libraries are not loaded, or when `maybeOnly` is set and a
		// license timestamp exists. The executor comes from "__Executors", so `onCreate` must have
		// created it, or the cast of null throws.
		if (maybeOnly && AppLsHelper.licenseTimestamp != 0L || !AppState.isLoaded()) {
			return
		}
		val vm: Task = ExecutorTask(0, helper)
		val context = AppContextHolder.app
		val executors = context.applicationContext.getSystemService("__Executors") as Executors
		vm.executor = executors.defaultExecutor()
		vm.start(ErrorHandler())
	}

	override fun getSkinName(): String {
		return packageName
	}

	/**
	 * Uses the theme manager's skin resources when present, else the platform resources.
	 */
	final override fun getSkinResources(): Resources {
		val uv = themeManager
		if (uv != null) {
			return uv.configState.skinResources as Resources
		}
		return super.getResources()
	}

	/**
	 * Forces the override locale into `configuration` and the JVM default, refreshes resources and
	 * updates metrics when a resource set exists. Returns true only when the locale had to change.
	 */
	final override fun applyConfiguration(configuration: Configuration): Boolean {
		val uv = themeManager
		if (uv != null && !TUtils.isEmpty(uv.languageOverride)) {
			val expected: Locale? = uv.overrideLocale
			if (expected != null) {
				val locale: Locale? = configuration.locale
				if (locale != null && expected != locale) {
					val newLocale = uv.overrideLocale
					Locale.setDefault(newLocale)
					configuration.setLocale(newLocale)
					ResourceRefresher.refresh()

					val resources = uv.resources
					if (resources != null) uv.configState.updateMetrics(
						configuration,
						null,
						resources
					)

					return true
				}
			}
		}
		return false
	}

	/** Which start of the application this is in its process: 1 for the first. */
	private val startId = ++startCount

	fun getStartId(): Int = startId

	companion object {
		private const val TAG = "BaseApplication"

		/** The starts of the application in this process. */
		private var startCount = 0

		/** The id of the process's first start of the application. */
		@JvmStatic
		fun getFirstStartId(app: BaseApplication): Int = 1

		private const val SETTINGS_ACTIVITY_CLASS_NAME = ".preference.SettingsActivity"

		/**
		 * Assigned in the constructor and never cleared by this class.
		 */
		@JvmField
		var instance: BaseApplication? = null

		/**
		 * Set in `onCreate` once version and SDK checks are done.
		 */
		@JvmField
		var prefsReady = false

		/** The start has read the preferences (onCreate reached [prefsReady]). */
		@JvmStatic
		fun isPrefsReady(): Boolean = prefsReady

		/**
		 * 0 means "not read yet"; a failed package lookup stores 0 again, so the next call
		 * retries.
		 */
		@JvmField
		var cachedBuildNumber: Int = 0

		@JvmStatic
		fun getInstance(): Application? {
			return instance
		}

		/**
		 * Version codes of 999 or more drop their last three digits: 1234005 gives 1234 and
		 * exactly 999 gives 0. Smaller codes such as 850 are returned unchanged, with a warning.
		 */
		@JvmStatic
		fun getBuildNumber(context: Context): Int {
			if (cachedBuildNumber == 0) {
				var `value`: Int = 0
				try {
					`value` = context.packageManager.getPackageInfo(
						context.packageName, 0
					).versionCode
				} catch (e: PackageManager.NameNotFoundException) {
					Log.e(TAG, "can't get package info", e)
				}
				cachedBuildNumber = `value`
			}
			val o: Int = cachedBuildNumber

			// Raw version codes below 999 are returned as they are
			if (o < 999) {
				Log.w(TAG, "getBuildNumber raw buildNum=$o")
				return o
			}
			return o / 1000
		}
	}
}
