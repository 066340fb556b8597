/*
 * Sets up the app's process-wide services at startup and answers state and service lookups for the
 * rest of the app. onCreate opens the licence preferences, the theme and the typed preferences,
 * then finds or creates the REST and milk content providers, links them, builds the dispatcher and
 * posts three delayed init steps. Other components read state through the get*State methods and
 * get lazily built helpers through getSystemService, with the album art provider and data command
 * executor created under `lock`. Bus messages adjust scan suppression, start scans, track started
 * media browsers and resume playback. onVersionUpgrade migrates stored settings in steps keyed on
 * the previous version code, then saves every preference group.
 */
package com.lanvobex.audioplayer

import common.AlbumArtProvider
import common.AppConfig
import unnamed.AppCacheDirs
import _u5c5.AppLsHelper
import common.AppRestLibrary
import common.AudioPortHandler
import common.BackgroundExecutor
import unnamed.DataCommandExecutor as DataCmdExecutor
import common.DataUris
import common.DebugLog
import common.DelayedInit
import common.DelayedRunner
import common.DeviceInfo
import common.FeatureDefaults
import common.FileUtils
import common.IndexTask
import common.ItemArray
import common.LibraryPrefs
import common.Locales
import common.LogUtils
import common.ManageStorage
import common.Migrations
import common.MilkData
import common.MsgBusHandler
import common.MsgBusListener
import common.OutputPrefs
import common.Outputs
import common.PlayerPrefs
import common.PrefOption
import common.PrefsNames
import common.PrefsPlugin
import common.ProcessInfo
import common.RestDispatcher
import common.ScanLauncher
import com.lanvobex.audioplayer.scanner.AppScannerSupport as ScannerSupport
import common.StorageAccess
import common.StrUtils
import common.ThemeManager
import common.ThemeStyles
import common.UiPrefs
import unnamed.StorageProvider

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.UserManager
import android.util.Log

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.player.AudioPlatform
import com.lanvobex.audioplayer.plugin.NativePluginManager
import com.lanvobex.audioplayer.plugin.milk.MilkPluginService
import com.lanvobex.audioplayer.rest.RestProvider
import com.lanvobex.audioplayer.scanner.ScanDispatcherService
import com.lanvobex.audioplayer.scanner.TagReader
import com.lanvobex.milk.data.MilkRestProvider
import com.lanvobex.widget.player.UITypedPrefs
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper

import java.util.Arrays
import java.util.Collections

import lib.AppStateBus
import lib.PlayerStateBus
import lib.PrefsStateBus

/**
 * Acts as its own bus message handler: createMsgBusListener wraps this instance, and onBusMsg
 * passes the commands it does not handle to the base class.
 */
@SuppressLint("SdCardPath") class Application : BaseApplication(), MsgBusHandler {

	/**
	 * Returns a new array of preference screen XML resources on each call, in the order listed;
	 * the base class decides how they are used.
	 */
	override fun getSkinIds(): IntArray {
		return intArrayOf(
				R.xml.singlepane,
				R.xml.buy_methods,
				R.xml.already_purchased,
				R.xml.feature_packages,

				R.xml.ui,
				R.xml.ui_theme,
				R.xml.ui_theme_opts,
				R.xml.ui_player,
				R.xml.ui_lyrics,
				R.xml.ui_notify,
				R.xml.ui_icon,
				R.xml.ui_mediaactions,
				R.xml.audio,
				R.xml.fade,
				R.xml.rg,
				R.xml.audio_focus,
				R.xml.audio_resampler,
				R.xml.audio_equ,
				R.xml.peq_equ_bands,
				R.xml.peq_equ_tone,
				R.xml.audio_dvc,
				R.xml.audio_outputs2,
				R.xml.audio_output_device_opts,
				R.xml.audio_outputs_tweaks,
				R.xml.audio_bit_perfect,
				R.xml.audio_tweaks,
				R.xml.audio_platform_log,
				R.xml.vis,
				R.xml.aa_bg,
				R.xml.aa,
				R.xml.library,
				R.xml.library_lists,
				R.xml.library_search,
				R.xml.library_queue,
				R.xml.library_playlists,
				R.xml.library_shuffle,
				R.xml.library_scanner,
				R.xml.headset,
				R.xml.commands_history,
				R.xml.lockscreen,

				R.xml.misc,
				R.xml.general,
				R.xml.translations,
				R.xml.support
		)
	}

	/**
	 * Set once runBackgroundInit has stamped the scanner's last scan time on a fresh install, so
	 * that stamp happens at most once per process.
	 */
	@JvmField var resumeHandled = false
	/**
	 * Created in onCreate and null before then; getSystemService("__AppScannerSupport") hands it
	 * out, and the disable-scan counter on the bus lives in it.
	 */
	@JvmField var scannerSupport: ScannerSupport? = null
	/**
	 * Built on the first getSystemService("DataCmdExecutor") call under `lock`, then reused.
	 */
	@JvmField var dataCmdExecutor: DataCmdExecutor? = null
	/**
	 * Built on the first "__AAProvider" lookup; applyTheme, onLowMemory and onTrimMemory read it
	 * under `lock` and do nothing while it is still null.
	 */
	@JvmField var albumArtProvider: AlbumArtProvider? = null
	/**
	 * Set in onCreate only when both restProvider and executors are non-null; otherwise it stays
	 * null.
	 */
	@JvmField var restDispatcher: RestDispatcher? = null
	/**
	 * Created together with the application; initPlugins loads it, and
	 * getSystemService("__NativePluginManager") returns it.
	 */
	@JvmField val nativePluginManager = NativePluginManager(this)
	/** Names of the currently started media browsers */
	@JvmField val startedBrowsers = ItemArray(true, 4, String::class.java)
	/** The licence preferences ("license"), which the error report reads. */
	lateinit var prefs: SharedPreferences
	/** The app's own preference file, the one the typed preferences (preference.TypedPrefs) are kept in. */
	fun getPreferences(): SharedPreferences = unnamed.TypedPrefsManager.getPrefs(this)

	/**
	 * Runtime permissions to request, by API level. Nothing below M. Write storage up to P. Later,
	 * missing storage access comes first, with Bluetooth connect added on S+ when not pending.
	 * Otherwise S+ asks for Bluetooth connect only, and T+ also for notifications and the music (READ_MEDIA_AUDIO,
	 * which the main screen and the scans check).
	 */
	override fun getDataFileNames(isPendingApp: Boolean): Array<String> {
		// Branches are tried in order, so API 23 to 28 always gets the write permission alone,
		// whatever the storage state, and the storage check only matters from API 29 on.
		return when {
			Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
				arrayOf()
			}
			Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> {
				arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
			}
			// Example: API 31, not pending, storage required but not granted, manage storage
			// declared: Bluetooth connect, notifications and manage storage. Without the
			// declaration the result is write storage plus Bluetooth connect. On API 30 with the
			// declaration it is manage storage alone.
			StorageAccess.isRequired(this) && !StorageAccess.isGranted(this) -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isPendingApp) {
					if (ManageStorage.isDeclared(this)) {
						arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS",
								"android.permission.MANAGE_EXTERNAL_STORAGE")
					} else {
						arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_CONNECT")
					}
				} else if (ManageStorage.isDeclared(this)) {
					arrayOf("android.permission.MANAGE_EXTERNAL_STORAGE")
				} else {
					arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
				}
			}
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isPendingApp -> {
				// Both the device and the app's target SDK must be TIRAMISU or later; an app
				// targeting 32 on an API 33 device gets Bluetooth connect only.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
					arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_AUDIO")
				} else {
					arrayOf("android.permission.BLUETOOTH_CONNECT")
				}
			}
			else -> arrayOf()
		}
	}

	/**
	 * Returns the four preference groups that onVersionUpgrade later edits and saves.
	 */
	override fun createPlugins(): Array<PrefsPlugin> {
		return arrayOf(PlayerPrefs.instance, UiPrefs, LibraryPrefs.instance, OutputPrefs.instance)
	}

	/**
	 * The grant is tried even when the base check says no. A throw from the grant turns the answer
	 * into false, so true needs both the base check and a successful read grant on
	 * DataUris.baseUri.
	 */
	override fun canHandleRest(restAuthority: String): Boolean {
		val res = super.canHandleRest(restAuthority)
		try {
			this@Application.grantUriPermission(restAuthority, DataUris.baseUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
		} catch (t: Throwable) {
			Log.w(TAG, "", t)
			return false
		}
		return res
	}

	/**
	 * Only sets restLibrary. onCreate reads it with `restLibrary!!` to find the REST provider's
	 * URI, so it must be set by then.
	 */
	override fun initPaths() {
		restLibrary = AppRestLibrary()
	}

	override fun createMsgBusListener(): MsgBusListener {
		return MsgBusListener(this)
	}

	/**
	 * On a fresh install (previousVersionCode 0 or less) the scanner's last scan time is set to
	 * now before the base init runs. If scannerSupport is still null, nothing is stamped and
	 * resumeHandled stays false, so a later call can try again.
	 */
	override fun runBackgroundInit(isPendingApp: Boolean) {
		if (!resumeHandled && previousVersionCode <= 0) {
			scannerSupport?.let {
				it.lastScanTime = System.currentTimeMillis()
				resumeHandled = true
			}
		}
		super.runBackgroundInit(isPendingApp)
	}

	override fun onCreate() {
		super.onCreate()
		// Opened first, so the lateinit `prefs` is set before anything reads it; the `!!` throws
		// if the call returns null.
		prefs = getSharedPreferences("license", Context.MODE_PRIVATE)!!
		// 1 when the signature check reports a mismatch, otherwise expectedVariant (0).
		buildVariant = if (AppLsHelper.signatureMismatch) 1 else expectedVariant

		themeManager = ThemeManager(this, this)
		themeManager!!.init(UiPrefs.skinPackage.value, UiPrefs.theme.value, UiPrefs.themeVariant.value, true, true, true, false)

		MilkPluginService.loadLibrary()
		// The album art caches (downloads, chosen covers) under the app's cache folder.
		AppCacheDirs.init(this)
		// The visualizer's renderer follows its milk_ settings as they change (UITypedPrefs holds them, read here with their defaults)
		typedPrefsManager!!.register(UITypedPrefs::class.java)
		typedPrefsManager!!.loadAll()
		typedPrefsManager!!.addListener(milkPrefsListener)

		// Language and tag size limit are applied only in the main process; other processes keep
		// their defaults.
		if (ProcessInfo.isMainProcess()) {
			(PlayerPrefs.language.value)?.let {
				Locales.setLanguage(it)
			}
			// The limit is 24 × 1048576 bytes (24 MiB) when memoryClass is at least 256, otherwise
			// 8 MiB. For example, memoryClass 192 gives 8388608.
			TagReader.setMaxTag((if (DeviceInfo.memoryClass >= 256) 24 else 8)*1048576)
		}
		// Runs in every process. A missing "tag_encoding" key passes null.
		unnamed.Charsets.setDefaultCharset(getPreferences().getString("tag_encoding", null))

		this.scannerSupport = ScannerSupport(this)

		var restProvider: RestProvider? = null
		try {
			// localContentProvider is non-null only when the provider runs in this process. Any
			// exception here, including the one `transport!!` throws when no client comes back, is
			// logged and leads to the fallback below.
			val transport = this.contentResolver.acquireContentProviderClient(restLibrary!!.contentUri)
			restProvider = transport!!.localContentProvider as RestProvider?
			transport.release()
		} catch (e: Exception) {
			Log.e("BaseApplication", "Failed to acquire RestProvider", e)
		}
		// Fallback: a new RestProvider is attached to the authority of restLibrary's URI, so
		// restProvider is non-null from here on.
		if (restProvider == null) {
			restProvider = RestProvider()
			AUtils.initContentProvider(this, restProvider, restLibrary?.contentUri?.authority)
		}
		this.restProvider = restProvider
		// `executors!!` throws if the base class has not set executors by this point.
		this.dataApi = unnamed.CursorQueries(restProvider, executors!!)

		var milkRestProvider: MilkRestProvider? = null
		try {
			// A local milk provider is reused when found. A new one is created and attached to
			// MilkData's authority only when this lookup throws.
			val transport = this.contentResolver.acquireContentProviderClient(MilkData.contentUri())
			milkRestProvider = transport!!.localContentProvider as MilkRestProvider?
			transport.release()
		} catch (e: Exception) {
			Log.e("BaseApplication", "Failed to acquire MilkProvider", e)
			if (milkRestProvider == null) {
				milkRestProvider = MilkRestProvider()
				AUtils.initContentProvider(this, milkRestProvider, MilkData.contentUri().authority)
			}
		}
		this.milkRestProvider = milkRestProvider

		// The REST provider must have no milk provider yet. A second link attempt stops with
		// AssertionError instead of replacing it.
		if (restProvider.milkProvider != null) {
			throw AssertionError()
		}
		restProvider.milkProvider = milkRestProvider

		val currentRestProvider = this.restProvider
		if (currentRestProvider != null) {
			val currentExecutors = this.executors
			if (currentExecutors != null) {
				this.restDispatcher = RestDispatcher(currentRestProvider, currentExecutors)
			}
		}

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// Below Oreo, calls UserManager.get(Context) through reflection with this
				// application. The result is discarded, and a failure is only logged.
				UserManager::class.java.getMethod("get", Context::class.java).invoke(null, this)
			}
		} catch (t: Throwable) {
			Log.w(TAG, "", t)
		}

		// Runs only on API 23 and 24 (M through N).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
			// Replaces the handler of AudioManager's port event handler with a wrapping one
			try {
				val declaredField = AudioManager::class.java.getDeclaredField("sAudioPortEventHandler")
				declaredField.isAccessible = true
				val portEventHandler = declaredField.get(null)
				if (portEventHandler != null) {
					val handlerClass = portEventHandler.javaClass
					val handlerField = handlerClass.getDeclaredField("mHandler")
					// init is run before mHandler is read, so the inner Handler it sets up is the
					// one that gets wrapped.
					val initMethod = handlerClass.getDeclaredMethod("init")
					initMethod.isAccessible = true
					initMethod.invoke(portEventHandler)
					handlerField.isAccessible = true
					val handler = handlerField.get(portEventHandler)
					// Only a Handler value is replaced. The new AudioPortHandler uses the same
					// looper and receives the original handler. Any reflective failure above is
					// logged, and startup goes on.
					if (handler is Handler) {
						handlerField.set(portEventHandler, AudioPortHandler(handler.looper, handler, 1))
					}
				}
			} catch (t: Throwable) {
				Log.w("AudioPortEventHandlerPatcher", "", t)
			}
		}

		// Steps 0, 1 and 2 run 100, 550 and 750 ms after onCreate. Their order comes only from
		// these delays.
		DelayedRunner.postDelayed(DelayedInit(this, 0), 100L)
		DelayedRunner.postDelayed(DelayedInit(this, 1), 550L)
		DelayedRunner.postDelayed(DelayedInit(this, 2), 750L)
	}

	/**
	 * Only state_app_scanning is answered here, directly from ScanDispatcherService; every other
	 * key goes to the base class.
	 */
	override fun getIntState(key: Int): Int {
		when (key) {
			R.id.state_app_scanning -> {
				return ScanDispatcherService.getScanState()
			}
		}
		return super.getIntState(key)
	}

	override fun getBooleanState(key: Int): Boolean {
		when (key) {
			R.id.state_app_scanning -> {
				// Any non-zero scan state counts as scanning.
				return ScanDispatcherService.getScanState() != 0
			}
			R.id.state_app_browser_started -> {
				val res: Boolean
				// Uses the same monitor as the add and remove in onBusMsg, so the size is never
				// read mid-change.
				synchronized(startedBrowsers) {
					res = startedBrowsers.size > 0
				}
				return res
			}
		}
		return super.getBooleanState(key)
	}

	override fun getStringState(key: Int): String? {
		when (key) {
			R.id.state_app_browser_started -> {
				// Gives the most recently added browser name, because add appends. Gives null when
				// no browser is started.
				return synchronized(startedBrowsers) {
					val browsers = startedBrowsers
					val size = browsers.size
					if (size > 0) {
						if (size == 0) throw IllegalStateException("Array is empty.")
						// Last started browser
						browsers.items[size - 1] as String?
					} else {
						null
					}
				}
			}
		}
		return super.getStringState(key)
	}

	override fun getObjectState(key: Int): Any? {
		when (key) {
			R.id.state_app_browser_started -> {
				// Returns a copy of the first `size` items, so later adds or removals do not
				// change the caller's list. For example, two browsers in a capacity-4 array give a
				// two-name list. With none, the shared empty list is returned.
				return synchronized(startedBrowsers) {
					val browsers = startedBrowsers
					val size = browsers.size
					when {
						size > 0 -> {
							@Suppress("UNCHECKED_CAST")
							Arrays.asList(*Arrays.copyOf(browsers.items as Array<String>, size))
						}
						else -> Collections.EMPTY_LIST
					}
				}
			}
		}
		return super.getObjectState(key)
	}

	/**
	 * Four private names are intercepted before the usual lookup; any other name goes to
	 * super.getSystemService.
	 */
	override fun getSystemService(name: String): Any? {
		when(name) {
			"__AppScannerSupport" -> return this.scannerSupport
			"DataCmdExecutor" -> {
				synchronized(lock) {
					// Creating inside the lock means concurrent first callers all get the single
					// stored instance.
					return this.dataCmdExecutor ?: DataCmdExecutor(this).also { this.dataCmdExecutor =  it }
				}
			}
			"__AAProvider" -> {
				synchronized(lock) {
					// Built with the theme that is current at the first request; later theme
					// changes reach it through applyTheme.
					return this.albumArtProvider ?: AlbumArtProvider(this, theme, restLibrary).also { this.albumArtProvider =  it }
				}
			}
			"__NativePluginManager" -> return this.nativePluginManager
		}
		return super.getSystemService(name)
	}

	/**
	 * The whole build upgrade is handed to Migrations.
	 */
	override fun onBuildUpgrade(prevBuild: Int): Unit = Migrations.onBuildUpgrade(this, prevBuild)

	/** The custom skin package that dialogs load, "" for the built-in skin. */
	fun getCustomTheme(): String = UiPrefs.skinPackage.value ?: ""

	/** Re-applies the stored skin and theme, as onCreate does. */
	fun loadCustomTheme() {
		themeManager!!.init(UiPrefs.skinPackage.value, UiPrefs.theme.value, UiPrefs.themeVariant.value, true, true, true, false)
	}

	/** Runs the licence check now (the settings' buy screen asks for it); its answer comes as cmd_app_version_info. */
	fun checkLicense(activity: Activity) {
		// Runs the background init as not pending. The fresh-install scan stamp inside it still
		// happens at most once.
		runBackgroundInit(false)
	}

	override fun initPlugins() {
		// Native plugins are loaded before any state bus is created.
		nativePluginManager.load()
		// The player's state bus lives as long as the application, so screens read it without a service; like the
		// application, it stands both in the hub and in the registry the main thread reads
		val playerStateBus = PlayerStateBus(this, msgBusHub.getMsgBus(R.id.bus_player))
		stateBusHub.addStateBus(playerStateBus)
		stateBusHub.registry.addStateBus(playerStateBus)
		// The settings' state bus (bus_prefs), that the nav bar reads and posts its selections on, stands the same way
		val prefsStateBus = PrefsStateBus(this, msgBusHub.getMsgBus(R.id.bus_prefs))
		stateBusHub.addStateBus(prefsStateBus)
		stateBusHub.registry.addStateBus(prefsStateBus)
		// The visualizer view's (bus_app_state): the player's current preset
		val appStateBus = AppStateBus(this, msgBusHub.getMsgBus(R.id.bus_app_state), playerStateBus.msgBus)
		stateBusHub.addStateBus(appStateBus)
		stateBusHub.registry.addStateBus(appStateBus)
	}

	override fun onVersionChanged(isOldInstalled: Boolean) {
		// Only when an older install was present: "milk_presets/" under the data dir is passed to
		// deleteRecursive; fresh installs keep it.
		if (isOldInstalled) {
			FileUtils.deleteRecursive(FileUtils.dataDir(this), "milk_presets/")
		}
	}

	override fun onBusMsg(listener: MsgBus?, cmd: Int, arg1: Int, arg2: Int, obj: Any?) {
		when (cmd) {
			R.id.cmd_app_disable_scan -> {
				// Works as a nesting counter: each disable adds one, each enable subtracts one
				// with a floor of zero, and the scan time is reset when the counter reaches zero.
				// For example, disable, disable, enable, enable gives 1, 2, 1, 0, and only the
				// last enable stamps the time. Without scannerSupport the message is ignored.
				val disable = arg1 == 1
				val s = scannerSupport
				if (s != null) {
					when {
						disable -> s.disableScanRequestCount++
						else -> {
							s.disableScanRequestCount--
							if (s.disableScanRequestCount < 0) s.disableScanRequestCount = 0
							if (s.disableScanRequestCount == 0) s.lastScanTime = System.currentTimeMillis()
						}
					}
				}
			}
			R.id.cmd_app_rescan -> {
				// A Bundle requests a directory scan from the scan service. It is skipped while
				// the scan state is 1, and a failure to start the service is only logged.
				if (obj is Bundle) {
					if (ScanDispatcherService.getScanState() != 1) {
						val i = Intent("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").setComponent(ScanLauncher.scanServiceComponent(this))
								.putExtras(obj)
						try {
							this.startService(i)
						} catch (t: Throwable) {
							Log.w("ScanDispatcherService", "", t)
						}
					}
				} else {
					// Otherwise obj names the source ("unknown" when it is not a String), arg1 0
					// means silent and arg2 1 means blocking. The other startScan flags are fixed.
					val source = obj as? String ?: "unknown"
					val isSilent = arg1 == 0
					val isBlocking = arg2 == 1
					ScanLauncher.startScan(this@Application, source, false, isSilent, false, false,
							isBlocking, false, false, true)
				}
			}
			R.id.cmd_app_on_mediabrowser_started -> {
				synchronized(startedBrowsers) {
					// A name is added only once, so a single stopped message removes it. Both
					// changes hold the startedBrowsers monitor that the state getters read under.
					val browser = obj as String?
					if (!startedBrowsers.contains(browser, false)) startedBrowsers.add(browser)
				}
			}
			R.id.cmd_app_on_mediabrowser_stopped -> {
				synchronized(startedBrowsers) {
					startedBrowsers.removeValue(obj as String?, false)
				}
			}
			R.id.msg_activity_on_resume -> {
				// Resumes only with both preferences on, the resumed activity being MainActivity,
				// and exactly one active activity.
				if (PlayerPrefs.resumeOnStart.value && PlayerPrefs.resumeOnActivity.value) {
					if (obj is MainActivity) {
						if (getIntState(R.id.state_app_active_activities) == 1) {
							try {
								DebugLog.log(1, TAG, "", "RESUME resume_on_resume")
								// Posts cmd_player_resume_playing with the source
								// "resume_on_resume"; any throw is logged and the message is
								// dropped.
								MsgBusHelper.fromContextOrNoop(this, R.id.bus_player_cmd)
										.post(this, R.id.cmd_player_resume_playing, 0, 0, "resume_on_resume")
							} catch (t: Throwable) {
								Log.e(TAG, "", t)
							}
						}
					}
				}
			}
			else -> super.onBusMsg(listener, cmd, arg1, arg2, obj)
		}
	}

	override fun applyTheme(activeTheme: ThemeManager, parent: String?, themeRes: Int, theme: Resources.Theme) {
		super.applyTheme(activeTheme, parent, themeRes, theme)

		// The provider is read under lock but used outside it. If none has been built, no defaults
		// are pushed.
		val aa = synchronized(lock) {
			this.albumArtProvider
		}
		if (aa != null) {
			// A missing theme attribute reads as 0, which counts as having no default for that
			// resolution.
			val ta = theme.obtainStyledAttributes(intArrayOf(R.attr.defaultLowResAA, R.attr.defaultHiResAA))
			val low = ta.getResourceId(0, 0)
			val hi = ta.getResourceId(1, 0)
			ta.recycle()

			// Updates only when the default for the resolution in use changed. The non-zero low and
			// high defaults are then written together.
			if ((!aa.isHiRes && low != 0 && aa.defaultLowRes != low)
					|| (aa.isHiRes && hi != 0 && aa.defaultHiRes != hi)) {
				// Example: the low-res art is in use, the stored low default is 10, and the theme
				// gives low 12 and high 0. The low default becomes 12, the high one stays, and
				// setDefaults receives (12, the old high value).
				if (low != 0) aa.defaultLowRes = low
				if (hi != 0) aa.defaultHiRes = hi
				aa.setDefaults(aa.defaultLowRes, aa.defaultHiRes)
			}
		}
	}

	/**
	 * Low memory is passed to the album art cache as TRIM_MEMORY_MODERATE before the base handler
	 * runs.
	 */
	override fun onLowMemory() {
		val aa = synchronized(lock) {
			this.albumArtProvider
		}
		aa?.trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
		super.onLowMemory()
	}

	override fun onTrimMemory(level: Int) {
		val aa = synchronized(lock) {
			this.albumArtProvider
		}
		// The level is passed on unchanged, before the base handler runs.
		aa?.trimMemory(level)
		super.onTrimMemory(level)
	}

	/** Migrates the stored preferences from older app versions */
	override fun onVersionUpgrade(prevVer: Int, newVer: Int) {
		val mediaPrefs = PlayerPrefs.supportedFormats
		// A zero format mask counts as unset and is replaced with the fixed default mask.
		if (mediaPrefs.value == 0) PlayerPrefs.setSupportedFormats(1048511)

		// The theme preference, kept under this name. Zero is replaced with the black activity
		// theme, and the same handle is set again at the < 795 step.
		val outputPrefs = UiPrefs.theme
		if (outputPrefs.value == 0) outputPrefs.set(ThemeStyles.ActivityTheme_Black)

		// Each block runs when prevVer is below its threshold, so an upgrade from an old build
		// runs every later block in order. A fresh install (prevVer 0 or less) runs all the
		// `prevVer <` blocks but none gated by `prevVer > 0` or `in 1..`. For example, from 800
		// the blocks from < 810 on run, but the 801..911 move below does not.
		if (prevVer <= 521 && DeviceInfo.legacyOutputQuirk) PlayerPrefs.legacyOutputFix.set(true)
		if (prevVer <= 533) {
			PlayerPrefs.outputMixMode.set(1)
		}
		if (prevVer < 551) {
			LibraryPrefs.needsTracklistInit.set(true)
		}
		if (prevVer < 701) {
			val pTable = PlayerPrefs.bufferPreset
			if (pTable.value == 0) pTable.set(6)

			PlayerPrefs.headsetPlugDetect.set(true)

			// && binds tighter than ||: either API 23 to 25 with the headset quirk, or below API
			// 26 on one manufacturer.
			if (Build.VERSION.SDK_INT >= 23 && DeviceInfo.headsetQuirk && Build.VERSION.SDK_INT <= 25
			|| Build.VERSION.SDK_INT < 26 && "htc".equals(Build.MANUFACTURER, ignoreCase = true)) {
				PlayerPrefs.headsetUnplugHack.set(true)
			}
		}
		if (prevVer < 703 && Build.FINGERPRINT.contains("Flyme")) {
			PlayerPrefs.themeAssetsMode.set(0)
		}
		if (prevVer < 790) {
			PlayerPrefs.setSupportedFormats(1048511)

			UiPrefs.notifyTimeout.set(5)
			UiPrefs.notifyTimeoutMs.set(100)
			UiPrefs.exitDelay.set(5)
			UiPrefs.exitDelayMs.set(150)

			LibraryPrefs.migrate(prevVer)
		}

		if (prevVer < 791) {
			Outputs.setHiResEnabled(false)
			PlayerPrefs.themeAssetsMode.set(0)
		}
		if (prevVer < 792) {
			if (DeviceInfo.lockScreenQuirk || DeviceInfo.headsetQuirk || DeviceInfo.hdmiDelayQuirk || DeviceInfo.mixModeQuirk) {
				PlayerPrefs.lockScreenControls.set(false)
			}

			UiPrefs.stabilizerMode.set(0)

			LibraryPrefs.trackDetectMode.set(1)
			LibraryPrefs.tracksColumns.set(5)
			LibraryPrefs.tracksLines.set(3)

			LibraryPrefs.albumsMode.set(4)
			LibraryPrefs.artistsMode.set(4)
			LibraryPrefs.genresMode.set(4)

			LibraryPrefs.queueColumns.set(5)
			LibraryPrefs.queueLines.set(3)
			LibraryPrefs.listStyle.set(3)
			LibraryPrefs.queueStyle.set(3)
			PlayerPrefs.setSupportedFormats(1048511)
		}
		if (prevVer < 795) {
			outputPrefs.set(ThemeStyles.ActivityTheme_Black)

			UiPrefs.skinPackage.set(null)
			PlayerPrefs.lockScreenControls.set(false)

			val prefix = LibraryPrefs.listStyle.value
			LibraryPrefs.foldersStyle.set(prefix)
			LibraryPrefs.playlistsStyle.set(prefix)
			LibraryPrefs.searchStyle.set(prefix)
			LibraryPrefs.streamsStyle.set(prefix)
			LibraryPrefs.hierarchyStyle.set(prefix)
			LibraryPrefs.yearsMode.set(5)
			LibraryPrefs.yearsStyle.set(prefix)
			LibraryPrefs.yearsColumns.set(LibraryPrefs.tracksColumns.value)
			LibraryPrefs.yearsLines.set(LibraryPrefs.tracksLines.value)
			LibraryPrefs.albumsStyle.set(prefix)
			LibraryPrefs.albumsColumns.set(LibraryPrefs.tracksColumns.value)
			LibraryPrefs.albumsLines.set(LibraryPrefs.tracksLines.value)
			LibraryPrefs.artistsStyle.set(prefix)
			LibraryPrefs.artistsColumns.set(LibraryPrefs.tracksColumns.value)
			LibraryPrefs.artistsLines.set(LibraryPrefs.tracksLines.value)
			LibraryPrefs.genresStyle.set(prefix)
			LibraryPrefs.genresColumns.set(LibraryPrefs.tracksColumns.value)
			LibraryPrefs.genresLines.set(LibraryPrefs.tracksLines.value)
			LibraryPrefs.composersMode.set(5)
			LibraryPrefs.composersStyle.set(prefix)
			LibraryPrefs.composersColumns.set(LibraryPrefs.tracksColumns.value)
			LibraryPrefs.composersLines.set(LibraryPrefs.tracksLines.value)
			LibraryPrefs.albumArtistsStyle.set(prefix)
		}
		if (prevVer < 796) {
			LibraryPrefs.ratingStyle.set(LibraryPrefs.listStyle.value)
			// An upgrade from below 790 reaches LibraryPrefs.migrate twice with the same prevVer:
			// once at the < 790 step and once here.
			LibraryPrefs.migrate(prevVer)
		}
		if (prevVer < 797) {
			// ORs bit 0x02 into the current mask, keeping the other bits.
			PlayerPrefs.setSupportedFormats(mediaPrefs.value or 0x02)
		}
		if (prevVer < 798) {
			val metrics = resources.displayMetrics
			// Turns the tablet layout on for API 26+ when the width is at least 1024 pixels. At
			// 800 pixels the stored value is kept.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && metrics.widthPixels >= 1024) {
				PlayerPrefs.tabletLayout.set(true)
			}
		}
		if (prevVer < 810) {
			PlayerPrefs.startScreen.set(-1)

			PlayerPrefs.listHeaders.set(true)
		}
		if (prevVer < 815) {
			val ref = FeatureDefaults.folderArt
			PlayerPrefs.folderArt.set(ref)
			val tagref = FeatureDefaults.tagArt
			PlayerPrefs.tagArt.set(tagref)

			// Example: API 23 with memoryClass 192 fails the outer test, so the large cache is
			// turned off. API 24 with 192 turns it on. API 24 with 160 leaves it as stored. Below
			// 128 turns it off.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || DeviceInfo.memoryClass >= 256) {
				if (DeviceInfo.memoryClass >= 128) {
					if (DeviceInfo.memoryClass >= 192) PlayerPrefs.largeArtCache.set(true)
				} else {
					PlayerPrefs.largeArtCache.set(false)
				}
			} else {
				PlayerPrefs.largeArtCache.set(false)
			}
		}
		if (prevVer < 816) {
			PlayerPrefs.gapless.set(true)
			PlayerPrefs.crossfade.set(true)
		}
		if (prevVer < 817) {
			val ref = FeatureDefaults.folderArt
			PlayerPrefs.folderArt.set(ref)
		}
		if (prevVer < 817) {
			if (Build.VERSION.SDK_INT >= 28) {
				Outputs.setHiResEnabled(false)
			}
		}
		if (prevVer < 0) {
			PlayerPrefs.autoMix.set(true)
		}
		if (prevVer < 818) {
			if (Build.VERSION.SDK_INT >= 28) {
				if (DeviceInfo.mixModeQuirk) {
					Outputs.setHiResEnabled(false)
				}
			}
		}
		if (prevVer < 822) {
			// The output.cc output is disabled yet recorded as the last output, and output.athd is
			// then configured with null and 2.
			Outputs.setEnabled("com.lanvobex.audioplayer/output.cc", false)
			OutputPrefs.lastOutput.set("com.lanvobex.audioplayer/output.cc")
			Outputs.configure("com.lanvobex.audioplayer/output.athd", null, 2, false)
		}
		if (prevVer < 825) {
			val dmi = LibraryPrefs.lastPlayedTime
			// Values above the threshold are divided by 1000. For example, 1600000000000 becomes
			// 1600000000; values at or below it are left as they are.
			val offs = dmi.value
			// Stored in ms instead of seconds, scale down
			if (offs > 25558815540L) {
				dmi.set(offs/1000L)
			}
		}
		if (prevVer < 828) {
			if (DeviceInfo.formatQuirk) {
				PlayerPrefs.hwFormatting.set(false)
			}
		}
		if (prevVer < 828) {
			if (DeviceInfo.dacReinitQuirk && "x5".equals(Build.MODEL, ignoreCase = true)) {
				Outputs.setHiResEnabled(false)
				PlayerPrefs.hwVolume.set(false)
			} else if (DeviceInfo.hiResQuirk && Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
				Outputs.configure("com.lanvobex.audioplayer/output.athd", null, 2, false)
			}
		}
		if (prevVer < 829) {
			val usb = PlayerPrefs.usbSniffing
			if (usb.value) {
				usb.set(false)
			}
		}
		if (prevVer < 830) {
			if (DeviceInfo.sampleRateQuirk && Build.VERSION.SDK_INT == Build.VERSION_CODES.O
					&& Build.MODEL.equals("LM-G710", ignoreCase = true)) {
				Outputs.setHiResEnabled(false)
			}
			if (Build.VERSION.SDK_INT >= 28) {
				// Only the output.athd "headset" preferences are touched: a rate above 192000,
				// such as 384000, is capped to 192000, while 96000 stays.
				val prefs = OutputPrefs.forOutput( "com.lanvobex.audioplayer/output.athd", "headset", null )
				if (prefs.sampleRate.value > 192000) {
					prefs.setSampleRate(192000)
				}
			}
		}
		if (prevVer < 831) {
			LibraryPrefs.tagFormat.set(1)
		}
		if (prevVer < 831 && Build.VERSION.SDK_INT >= 28 && Build.HARDWARE.startsWith("mt")) {
			Outputs.setHiResEnabled(false)
		}
		if (prevVer < 833) {
			val cprefs = OutputPrefs.forOutput( "com.lanvobex.audioplayer/output.cc", "chromecast", null )
			val vol = cprefs.sampleFormat
			// Any sample format other than 1 becomes 20; 1 is kept.
			if (vol.value != 1) {
				vol.set(20)
			}
		}
		if (prevVer < 839 && DeviceInfo.dacReinitQuirk) {
			PlayerPrefs.resampledMix.set(false)
		}
		if (prevVer < 841 && Build.MODEL.equals("FiiO M11", ignoreCase = true)) {
			Outputs.setEnabled("com.lanvobex.audioplayer/output.at", false)
			Outputs.setEnabled("com.lanvobex.audioplayer/output.osl", false)
		}
		if (prevVer < 842 && Build.VERSION.SDK_INT >= 26 && "ibasso".equals(Build.BRAND, ignoreCase = true) && Build.HARDWARE.startsWith("rk")) {
			Outputs.setHiResEnabled(false)
		}
		if (prevVer < 843){
			when {
				DeviceInfo.mixModeQuirk -> {
					PlayerPrefs.forceMixMode.set(true)
				}
				Build.VERSION.SDK_INT in 24..25 && "bq" == Build.BRAND -> {
					PlayerPrefs.forceMixMode.set(true)
				}
			}
		}
		// Starting the range at 1 leaves fresh installs out.
		if (prevVer in 1..845 && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && DeviceInfo.hiResQuirk) {
			Outputs.setHiResEnabled(false)
		}
		if (prevVer in 1..846 && Build.HARDWARE.startsWith("mt")) {
			Outputs.setHiResEnabled(false)
		}
		if (prevVer < 856) {
			PlayerPrefs.setSupportedFormats(mediaPrefs.value or 0x040000)
		}
		if (prevVer < 856 && DeviceInfo.sampleRateQuirk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PlayerPrefs.forceMixMode.set(true)
		}
		// Covers previous versions 848 through 868.
		if (prevVer in (847 + 1)..868) {
			Outputs.setEnabled("com.lanvobex.audioplayer/output.at", false)
		}
		if (prevVer < 867) {
			val disableLockScreenLargeNotifImg = Build.VERSION.SDK_INT == Build.VERSION_CODES.P && (DeviceInfo.headsetQuirk || Build.MANUFACTURER == "motorola")
			PlayerPrefs.noLargeNotifyImage.set(disableLockScreenLargeNotifImg)
		}
		if (prevVer < 873 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PlayerPrefs.headsetUnplugHack.set(false)
		}
		if (prevVer < 878) {
			val isNotifyAodEnabled =
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM &&
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (DeviceInfo.headsetQuirk && DeviceInfo.hiResQuirk
							|| DeviceInfo.vendorUiVersion == 10))
			if (isNotifyAodEnabled) {
				Outputs.setEnabled("com.lanvobex.audioplayer/output.athd", false)
			}
		}
		if (prevVer < 0) {
			PlayerPrefs.duckMode.set(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 2 else 0)
		}
		if (prevVer < 922) {
			val pref = PlayerPrefs.btSyncDelay
			// Only the exact values 50 and 100 move up by one; 75, for example, stays.
			when (pref.value) {
				50 -> {
					pref.set(51)
				}
				100 -> {
					pref.set(101)
				}
			}
		}
		if (prevVer in 801..911) {
			// Moves the per output settings from the default shared preferences into the output prefs
			val appContext = applicationContext
			// Reads from the base context when the application context is a ContextWrapper.
			val context = appContext
				.let {
					if (it is ContextWrapper) it.baseContext
					else it
				}
			// The default name is filled in as "<package>_preferences" when it is not set yet.
			if (PrefsNames.defaultName == null) {
				PrefsNames.defaultName = StrUtils.concat(appContext.packageName, "_preferences")
			}
			val sharedPref = context.getSharedPreferences(PrefsNames.defaultName!!, Context.MODE_PRIVATE)
			val outs = Outputs.prefixes(false)
			for (prefix in outs) {
				// Copies only outputs that have a stored buf_preset key and are not yet marked
				// migrated. Missing keys read as 0 or false, and migrated = 1 keeps a second pass
				// from copying again.
				if (sharedPref.contains(prefix + "buf_preset")) {
					val pref = OutputPrefs.forPrefix(prefix)
					if (pref.migrated == 0) {
						pref.bufPreset.set(sharedPref.getInt("${prefix}buf_preset", 0))
						pref.bufMs.set(sharedPref.getInt("${prefix}buf_ms", 0))
						pref.dspBufs.set(sharedPref.getInt("${prefix}dsp_bufs", 0))
						pref.postFadeBlocks.set(sharedPref.getInt("${prefix}post_fade_blocks", 0))
						pref.visLatencyMs.set(sharedPref.getInt("${prefix}vis_latency_ms", 0))
						pref.noDvc.set(sharedPref.getBoolean("${prefix}no_dvc", false))
						pref.setNoHeadroom(sharedPref.getBoolean("${prefix}no_headroom", false))
						pref.noEqu.set(sharedPref.getBoolean("${prefix}no_equ", false))
						pref.noDuck.set(sharedPref.getBoolean("${prefix}no_duck", false))
						pref.useFloat.set(sharedPref.getBoolean("${prefix}float", false))
						pref.noAf.set(sharedPref.getBoolean("${prefix}no_af", false))
						pref.setSampleRate(sharedPref.getInt("${prefix}sample_rate", 0))
						pref.sampleFormat.set(sharedPref.getInt("${prefix}sample_fmt", 0))
						pref.migrated = 1
					}
				}
			}
		}
		// Runs regardless of prevVer: the install time is set only when none is stored.
		if (PlayerPrefs.installTime.value == 0L) {
			PlayerPrefs.installTime.set(System.currentTimeMillis())
		}
		if (prevVer > 0) {
			LibraryPrefs.eqPresetsPending.set(false)
		}
		if (prevVer < 928) {
			val timeoutOpt = PlayerPrefs.timerAvailable
			if (timeoutOpt.value) {
				PlayerPrefs.sleepTimerPreset.set(2)
			}
		}
		if (prevVer > 0) {
			// Spaces in the split characters are stored as \u001F
			var forbidden = PlayerPrefs.splitCharsArtist.value
			// Empty values are written back unchanged, and "a b" becomes "a", the 0x1F character,
			// "b". This runs on every upgrade, and once no spaces are left it changes nothing.
			PlayerPrefs.splitCharsArtist.set(if (!TUtils.isEmpty(forbidden)) forbidden.replace(' ', '\u001F') else forbidden)
			forbidden = PlayerPrefs.splitCharsGenre.value
			PlayerPrefs.splitCharsGenre.set(if (!TUtils.isEmpty(forbidden)) forbidden.replace(' ', '\u001F') else forbidden)
			forbidden = PlayerPrefs.splitCharsComposer.value
			PlayerPrefs.splitCharsComposer.set(if (!TUtils.isEmpty(forbidden)) forbidden.replace(' ', '\u001F') else forbidden)
		}
		if (prevVer < 936) {
			PlayerPrefs.smartTags.set(false)
		}
		if (prevVer < 941 && FeatureDefaults.multiArt) {
			val ref = PlayerPrefs.btSyncDelay
			// The multi-art switch is turned on only when btSyncDelay is above 0.
			if (ref.value > 0) {
				UiPrefs.multiArtProviders.set(true)
			}
		}
		if (prevVer < 948) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S || Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) {
				PlayerPrefs.btSyncDelay.set(0)
			}
		}
		if (prevVer < 951) {
			PlayerPrefs.sessionTimeout.set(30000)
		}
		// Means prevVer < 975 together with (API 31 or later, or usbSniffing on).
		if (prevVer < 975 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || PlayerPrefs.usbSniffing.value)) {
			PlayerPrefs.btSyncDelay.set(0)
		}
		if (prevVer < 955 && !TUtils.isEmpty(UiPrefs.skinPackage.value)) {
			UiPrefs.showVolumeHint.set(false)
		}
		if (prevVer < 957) {
			val hasOldHwButtons = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					&& !DeviceInfo.headsetQuirk && !DeviceInfo.buttonsQuirk && !DeviceInfo.notifyQuirk
					&& !DeviceInfo.launcherQuirk && !DeviceInfo.mixModeQuirk
			UiPrefs.hwButtonsPage.set(!hasOldHwButtons)
		}
		if (prevVer < 957 && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			UiPrefs.showVolumeHint.set(false)
		}
		// Runs on every call: the preferences of each output from prefixes(true) are validated.
		for (prefix in Outputs.prefixes(true)) {
			Outputs.validate(OutputPrefs.forPrefix(prefix))
		}
		if (TUtils.isEmpty(PlayerPrefs.language.value)) PlayerPrefs.language.set("_default_")
		if (prevVer < 961) {
			PlayerPrefs.blurEffects.set(false)
		}
		if (prevVer < 968 && DeviceInfo.hdmiDelayQuirk) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				PlayerPrefs.startDelay.set(3)
			}
		}
		// && binds tighter: below 967 on API 30 or later, or below 968 on exactly API 30.
		if (prevVer < 967 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || prevVer < 968
				&& Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
			PlayerPrefs.powerSaveOff.set(false)
			PlayerPrefs.halTweaks.set(false)
			PlayerPrefs.startDelay.set(0)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				PlayerPrefs.hideExclusiveHint.set(true)
			}
		}

		if (prevVer < 988) Migrations.migrateV988()
		if (prevVer < 990 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			PlayerPrefs.decoderWorkaround.set(true)
		}
		if (prevVer < 998) {
			Migrations.migrateV998()
		}
		// Only upgrades from 1 to 999: outputs of type 4 get noDvc and no headroom.
		if (prevVer > 0 && prevVer < 1000) {
			for (prefix in Outputs.prefixes(false)) {
				if (Outputs.typeOf(prefix, true) == 4) {
					val pref = OutputPrefs.forPrefix(prefix)
					pref.noDvc.set(true)
					pref.setNoHeadroom(true)
				}
			}
		}
		if (prevVer < 1003) {
			val outPort = UiPrefs.aaButtonPort
			val port = outPort.value
			// A stored port array that is missing or has any size other than 5 is replaced with
			// the default.
			if (port == null || port.size != 5) {
				Log.e("DefaultPrefs", "BAD aa_button_port")
				outPort.set(UiPrefs.defaultAaButtonPort())
			}
		}

		if (prevVer < 1024) {
			val  cmdHistPref = UiPrefs.commandsHistory
			val cmdsArr = cmdHistPref.value
			if (cmdsArr != null && cmdsArr.isNotEmpty()) {
				val length = cmdsArr.size
				val newCmdArray = ItemArray(true, length, cmdsArr.javaClass.componentType)
				newCmdArray.size = length
				System.arraycopy(cmdsArr, 0, newCmdArray.items, 0, length)

				// Drops the history entries of the old audio output settings pages
				var rewrote = false
				// The history is walked in pairs with the label at the even index, from the last
				// pair back, so a removal does not shift indexes still to be visited. For example,
				// 6 entries check the labels at 4, 2 and 0.
				var i = cmdsArr.size/2 - 1
				while (i >= 0) {
					val arg = i*2
					val label = cmdsArr[arg]
					// "settings/audio_output" also matches the pages that are kept, so they are
					// excluded by name. "settings/audio_outputs_tweaks" is dropped;
					// "settings/audio_outputs2" stays.
					if (label != null && label.startsWith("settings/audio_output")
					&& !label.startsWith("settings/audio_outputs2")
					&& !label.startsWith("settings/audio_output_device_opts")) {
						newCmdArray.removeRange(arg, arg + 1)
						rewrote = true
					}
					i--
				}
				@Suppress("UNCHECKED_CAST")
				if (rewrote) UiPrefs.setCommandsHistory(Arrays.copyOf(newCmdArray.items, newCmdArray.size) as Array<String>)
			}

			if (AudioPlatform.isSupported()) {
				for (prefix in Outputs.prefixes(false)) {
					val outType = Outputs.typeOf(prefix, true)
					// Only output types 0 and 3 are changed; others are skipped.
					if (outType != 0 && outType != 3) {
						continue
					}
					val pref = OutputPrefs.forPrefix(prefix)
					pref.noDvc.set(true)
					pref.useFloat.set(false)
				}
			}
		}
		if (prevVer < 1027 && AudioPlatform.isSupported()) {
			if (Build.FINGERPRINT.contains("HiBy") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				for (prefix in Outputs.prefixes(false)) {
					if (Outputs.typeOf(prefix, true) == 0) {
						val pref = OutputPrefs.forPrefix(prefix)
						pref.allowedSampleRates.set(0)
					}
				}
			}
			PlayerPrefs.resampledMix.set(false)
		}
		if (prevVer < 1029 && AudioPlatform.isSupported()
				&& (!DeviceInfo.dacReinitQuirk ||
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
			PlayerPrefs.outputMixMode.set(0)
		}
		if (
				prevVer < 1029 &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& (
						DeviceInfo.buttonsQuirk ||
								DeviceInfo.notifyQuirk ||
								DeviceInfo.guardQuirk ||
								DeviceInfo.postNotifyQuirk
						)) {
			UiPrefs.basicNotification.set(true)
		}

		// Resets the output options whose defaults have changed
		if (prevVer in 1026..1030) {
			val usxPrefix = "com.lanvobex.audioplayer/output.usbx"
			val prefs = arrayOf("pause_usb_release", "play_silence_in_background", "prefer_dsd_raw", "force_usb_full_speed",
				"volume_type",
				"dsd_remaster_allow_48k", "warmup", "sync_hw_volume", "pcm_dsd_extra_warmup", "target_alt_sr_quirk")
			for (prefix in Outputs.allPrefixes()) {
				val pref = OutputPrefs.forPrefix(prefix)
				val monitor = pref.changes
				// The change count is taken before the resets so the preferences are saved only
				// when a reset actually changed something; a failed save is logged.
				val lastSavedRev = monitor.count
				val outType = Outputs.outputIdOf(prefix, true)
				val options = pref.options()
				for (prefKey in prefs) {
					val option = options[prefKey]
					option?.reset()
				}
				// hwVolume becomes true exactly when the stored hwVolumeLevel is above 0.
				pref.hwVolume.set(pref.hwVolumeLevel.value > 0)
				if (usxPrefix == outType) {
					pref.usbExclusive.set(true)
				}
				Outputs.applyDefaults(pref, outType, Outputs.typeOf(prefix, true))
				if (monitor.count != lastSavedRev && !pref.save(false, false)) {
					Log.e("OutputPrefs", "resetShiftedOutputDeviceOpts FAILED to save prefix=$prefix")
				}
			}
		}
		if (prevVer < 1032) {
			if (DeviceInfo.sampleRateQuirk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				val disAudioEffects = if (DeviceInfo.sampleRateQuirk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 4080 else 89133040
				for (prefix in Outputs.allPrefixes()) {
					if (Outputs.outputIdOf(prefix, true) == "com.lanvobex.audioplayer/output.athd") {
						val pref = OutputPrefs.forPrefix(prefix)
						val allowedSrs = pref.allowedSampleRates
						// Only output.athd preferences whose allowed rates differ are written,
						// each saved straight away.
						if (allowedSrs.value != disAudioEffects) {
							allowedSrs.set(disAudioEffects)
							if (!pref.save(false, false)) {
								LogUtils.logError("resetAthdAllowedSrs FAILED to save prefix=", prefix, "OutputPrefs")
							}
						}
					}
				}
			}
			// Runs for every upgrade below 1032, whether or not the quirk branch above ran.
			Outputs.saveAll()
		}
		if (prevVer > 0 && prevVer < 1032) {
			Outputs.cleanupHistory()
		}
		if (prevVer < 1035 && Build.VERSION.SDK_INT >= 37 && (DeviceInfo.headsetQuirk || DeviceInfo.lockScreenQuirk)) {
			PlayerPrefs.decoderWorkaround.set(true)
		}
		if (prevVer > 0&& prevVer < 1037) {
			UiPrefs.aaMode.set(3)
		}
		if (prevVer > 0 && prevVer < 1038) Outputs.resetRouting()

		// The closing steps run on every call: both themes are migrated, the player and UI
		// preferences are saved, IndexTask(1) is queued, and the library preferences are saved
		// last.
		ThemeManager.migrateTheme(this, prevVer, ThemeStyles.ActivityTheme_Black, true)
		ThemeManager.migrateTheme(this, prevVer, ThemeStyles.ActivityTheme_White, true)
		PlayerPrefs.instance.save(false)
		UiPrefs.save(false)
		// Only queued here; it may run before the library save below finishes.
		BackgroundExecutor.executor.execute(IndexTask(1))
		LibraryPrefs.instance.save(false)
	}

	/** Held here: the preferences manager keeps its listeners weakly. */
	private val milkPrefsListener = unnamed.MilkPrefsListener()

	private val mainHandler = Handler(android.os.Looper.getMainLooper())

	/** The main thread's handler, where the storage receiver delays its scans. */
	fun getHandler(): Handler = mainHandler

	/** A storage was mounted: its mount points are read again, so the next scan and the folder lists see it */
	fun onMediaMounted() {
		StorageProvider.getStorages(this, true)
	}

	/**
	 * The older services' first call, to have the application started before they read its state. The framework
	 * creates this Application and runs its onCreate before any service, so only the lookup is left.
	 */
	object Initializer {
		/**
		 * The cast throws ClassCastException if the context's application is not this class.
		 */
		@JvmStatic fun init(context: Context): Application = context.applicationContext as Application
	}

	companion object {
		private const val TAG = "audioplayer.Application"

		@JvmField val skinPackages = arrayOf("com.lanvobex.PowerampSkins")

		/** The licence result an activation answer falls back to: 0, "not verified". */
		const val defaultResCode = 0
		/** The licence status of a verified licence. */
		const val LICENSE_VERIFIED = 229
		/** The build variant the licence belongs to; [buildVariant] is another one when the signing check failed. */
		const val expectedVariant = 0
		@JvmField var buildVariant = 0
		/** The free edition's flavor; this build is the full edition with its trial (its log says "uni"). */
		const val FLAVOR_FREE = 1
		@JvmField val flavor = 0
		/** The key of the store page's hidden address. The hidden bytes are not in the tree and nothing is decoded: the address is empty, so opening the store page fails and the caller reports it. */
		const val storeUrlKey = 0
		@JvmStatic fun getStoreUrlBytes(key: Int): ByteArray = ByteArray(0)
		/** The key of the help pages' hidden address. Nothing is decoded: [decode] answers no bytes, so a help address is relative and opens nothing. */
		const val helpKey = 0
		@JvmStatic fun decode(key: Int): ByteArray = ByteArray(0)

		/** The mode of the screens' own preference files. */
		@JvmStatic fun getPrefsMode(): Int = Context.MODE_PRIVATE

		/** The licence check's last result (AppConfig.licenseStatus). */
		@JvmStatic fun licenseStatus(): Int = AppConfig.licenseStatus.value

		/** True once the licence check confirmed a full version (status 229 and above). */
		@JvmStatic fun isFullVersion(): Boolean = AppConfig.licenseStatus.value >= 229

		/** The name of a store code of the licence preferences ("s"); empty for none. */
		@JvmStatic fun getStoreName(store: Int): String = when (store) {
			// Codes 1 and 9 share one name; any other code gives an empty string.
			1, 9 -> "google play"
			2 -> "site"
			7 -> "app gallery"
			8 -> "rustore"
			else -> ""
		}

		/** The running application, as the older classes read it. */
		@JvmStatic fun getInstance(): Application? = BaseApplication.getInstance() as? Application

		/** The token of the storage receiver's pending scans, so a newer broadcast drops them. */
		@JvmField val SCAN_TOKEN = Any()

		/** Set to have the next tag scan import the playlists; the scan clears it */
		@JvmField var playlistImportPending = false

		/** The full version welcome is due: FullVersionWelcomeActivity.showIfNeeded shows it while this is set, and clears it with [K]. */
		@JvmField var O = false
		/** Cleared with [O] when the full version welcome shows. */
		@JvmField var K = false

		/** Set when the music folders' auto find starts its folder scan (AutoFindDialogActivity.startAutoFind). */
		@JvmField var autoFindRequested = false

		/** Set to offer the add-on package once: App2SdActivity.showFirstRunDialog clears it and records "app2sd_shown" */
		@JvmField var showApp2SdDialog = false

		/**
		 * Runs during the class's static initialization, so before onCreate. MilkData's authority
		 * and base URI are set only when no authority is set yet, so an earlier value wins. The
		 * service name is always set.
		 */
		init {
			Log.w(TAG, "Poweramp edition: uni")
			if (MilkData.authority == null) {
				MilkData.authority = "com.lanvobex.milk.data"
				MilkData.baseUri = Uri.Builder().scheme("content").authority("com.lanvobex.milk.data").build()
			}
			MilkRestProvider.setServiceName("__DbAPI")
		}
	}
}
