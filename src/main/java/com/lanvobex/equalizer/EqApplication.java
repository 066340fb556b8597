/*
 * Acts as the process-wide Application. onInit loads native code, plugin and AppLs state, and
 * onCreate reads the stored build number to run upgrade hooks, loads typed preferences, applies
 * the skinned theme, registers broadcast receivers and locates the two in-process REST content
 * providers. Other components reach the objects it owns through getSystemService under private
 * names, and read or change app state through getBooleanState, getObjectState, getStringState and
 * the onBusMsg message handler. Every call into Sync shown here runs inside synchronized
 * (Sync.class), so the startup, unlock and intent paths never touch Sync at the same time.
 */
package com.lanvobex.equalizer;

import com.lanvobex.audioplayer.R;
import core.DataPermissions;
import core.DataHostUtils;
import core.ConfigLauncher;
import core.AppLs;
import core.BaseActivity;
import core.AppCache;
import core.UpdateCheckHelper;
import core.TagEncoding;
import core.DataApi;
import core.DbApi;
import core.AppExecutors;
import core.DbApiImpl;
import core.AlbumArtProvider;
import core.BusSetup;
import core.StartupTasks;
import core.PrefsListener;
import core.VersionUpgrades;
import core.AppScannerSupport;
import core.AppSetup;
import core.Entity;
import core.RestLibrary;
import core.ListEntity;
import core.RestViews;
import core.MilkRest;
import core.PlatformFixes;
import core.NativeSetup;
import core.DeviceInfo;
import core.ActivityLauncher;
import core.BusApplication;
import core.PerfBoost;
import core.MainThread;
import core.ConfigListener;
import core.ThemeProvider;
import core.TypedPrefsManager;
import core.ThemeHost;
import core.OpenRequest;
import core.ActionRequest;
import core.StartListener;
import core.ThemePrefs;
import core.NavigateRequest;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserManager;
import android.util.Log;

import java.lang.reflect.Method;

import com.lanvobex.audioplayer.SoLoader;
import com.lanvobex.audioplayer.Sync;
import com.lanvobex.audioplayer.common.SkinnableThemeManager;
import com.lanvobex.audioplayer.player.HeadsetMicroService;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.milk.MilkPluginService;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.milk.MilkRenderer;
import com.lanvobex.milk.data.MilkRestProvider;
import com.lanvobex.milk.scanner.MilkScanService;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.AlertDialogActivity;

/**
 * Receives theme changes from SkinnableThemeManager and serves as the AppLs and ThemeHost host for
 * the rest of the app.
 */
public class EqApplication extends BusApplication implements SkinnableThemeManager.Listener,
		AppLs, ThemeHost {
	static {
		// Runs once at class load, before the constructor, so the MilkRest authority and the
		// MilkRestProvider service key are set before any provider lookup; "__DbAPI" matches the
		// getSystemService key that returns dbApi.
		System.nanoTime();
		Log.w("EqApplication", "Poweramp edition: uni");

		MilkRest.init("com.lanvobex.milk.data");
		MilkRestProvider.init("__DbAPI");
	}

	/**
	 * Assigned in the constructor and read only through getInstance.
	 */
	@Deprecated
	private static EqApplication instance;

	/**
	 * Static so any code can see it without an instance; set true by shutdownReceiver and never
	 * reset in this class.
	 */
	public static boolean shuttingDown;

	/**
	 * Stays at MIN_VALUE until onCreate stores the normalised prefs_version; unlock treats any
	 * value <= 0 as a first run and starts a scan.
	 */
	private int prevBuildNum = Integer.MIN_VALUE;

	/**
	 * Becomes true once DataPermissions.check succeeds, after which unlock stops repeating the
	 * check.
	 */
	protected boolean unlocked;
	/**
	 * Ensures the background unlock thread is created only on the first unlock call.
	 */
	private boolean unlockStarted;
	/**
	 * Non-null while the first unlock run is in progress; the runnable clears it when it finishes
	 * without an exception.
	 */
	protected Thread unlockThread;
	/**
	 * Zero means "not read yet"; because readVersionCode also returns 0 on failure, a failed
	 * lookup is retried on the next call.
	 */
	private static int cachedVersionCode;

	private SharedPreferences prefs;
	private SkinnableThemeManager themeManager;
	private Theme theme;
	private Resources resources;

	private RestProvider restProvider;
	private MilkRestProvider milkRestProvider;
	protected RestLibrary restLibrary;

	private AlbumArtProvider artProvider;
	private final DbApi dbApi;
	private AppExecutors executors;
	private DataApi dataApi;
	private final DataHostUtils dataHostUtils;

	private TypedPrefsManager typedPrefsManager;

	private PerfBoost perfBoost;

	private final AppLs.Helper appLsHelper;

	private AppScannerSupport appScanner;

	/**
	 * Created with the application but only initialised in onInit after the native libraries load.
	 */
	private final NativePluginManager nativePluginManager = new NativePluginManager(
			this, "com.lanvobex.audioplayer");

	/**
	 * Mirrors arg1 == 1 of bus message 2131558955 and is reported by getBooleanState.
	 */
	private boolean flag2;
	/**
	 * Defaults to true until onCreate asks PowerManager, then follows the screen on/off
	 * broadcasts.
	 */
	private boolean screenOn = true;

	/**
	 * Set and cleared by bus messages; getBooleanState reports whether it is non-null and
	 * getStringState returns it.
	 */
	private String stringState;

	private BroadcastReceiver shutdownReceiver;

	private final PrefsListener listener = new PrefsListener();

	private UpdateCheckHelper updateCheckHelper;

	/**
	 * Builds the receivers here but registers them only in onCreate, once the context is usable.
	 */
	public EqApplication() {
		instance = this;

		dataHostUtils = new DataHostUtils();
		dbApi = new DbApiImpl(this);

		appLsHelper = new AppLs.Helper(this);

		dataPermissionReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context context,
					final Intent intent) {
				final String action = intent.getAction();
				// Intents without a non-empty "pak" extra are ignored entirely.
				final String pak = intent.getStringExtra("pak");
				if (Utils.notEmpty(pak)) {
					if (ACTION_ASK_FOR_DATA_PERMISSION.equals(action)) {
						Log.w("EqApplication",
								"ACTION_ASK_FOR_DATA_PERMISSION for pak="
										+ pak);
						DataPermissions.check(context, RestLibrary.fromContext(context), pak);
					} else if (ACTION_RELOAD_DATA.equals(action)) {
						// The "table" extra names the entity to refresh.
						final String table = intent.getStringExtra("table");
						final Entity entity = restLibrary.getEntity(table);
						Log.w("EqApplication", "ACTION_RELOAD_DATA table="
								+ table + " for pak=" + pak + " entity="
								+ entity);

						// List entities also notify the player bus that the queue changed, before
						// the general data-changed message goes to the app bus.
						if (entity instanceof ListEntity) {
							MsgBus.Helper.fromContextOrThrow(
									EqApplication.this.getApplicationContext(),
									R.id.bus_player_cmd)
									.post(R.id.cmd_player_on_queue_updated, 0, 0, true);
						}

						MsgBus.Helper.fromContextOrThrow(
								EqApplication.this.getApplicationContext(),
								R.id.bus_app).post(
								R.id.msg_app_data_changed, 0, 0, entity);
					}
				}
			}
		};

		// Tracks screen state and turns any shutdown-style broadcast into the shuttingDown flag
		// plus a bus message.
		shutdownReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				if (action != null) {
					switch (action) {
					case Intent.ACTION_SCREEN_ON:
						screenOn = true;
						EqApplication.this.msgBus.post(
								R.id.msg_app_screen_on, 1, 0, null);
						return;
					case Intent.ACTION_SCREEN_OFF:
						screenOn = false;
						EqApplication.this.msgBus.post(
								R.id.msg_app_screen_on, 0, 0, null);
						return;
					// This vendor broadcast counts as a shutdown only when its "class" extra is
					// "poweroff"; any other value returns early.
					case "com.microntek.bootcheck":
						final String cls = intent.getStringExtra("class");
						if (!"poweroff".equals(cls)) {
							return;
						}
						//$FALL-THROUGH$
					case Intent.ACTION_SHUTDOWN:
					case "android.intent.action.QUICKBOOT_POWEROFF":
					case "com.glsx.boot.ACCOFF":
					// The default branch also catches the custom action read from the
					// "shutdown_intent" preference, which is registered on this same receiver.
					default: // also the custom shutdown_intent action
						shuttingDown = true;
						EqApplication.this.msgBus.postFrom(this,
								2131559364, 0, 0, action);
					}
				}
			}
		};
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public final void onInit() {
		super.onInit();

		AppCache.getInstance().init(this);
		NativeSetup.init(this);

		restLibrary = new RestLibrary("com.lanvobex.audioplayer");

		if (SoLoader.load(this)) {
			NativeSetup.load();
			nativePluginManager.init();
			appLsHelper.load();
			final SharedPreferences lsPrefs = appLsHelper.prefs;
			synchronized (Sync.class) {
				// A non-zero Sync.check only sets the state to 1; otherwise a new Sync session is
				// begun and initialised with the AppLs preferences.
				if (Sync.check(this) != 0) {
					Sync.setState(1);
				} else {
					Sync.begin("slp");
					Sync.init(this, lsPrefs, 0);
				}
			}
		}

		// Add some other listeners
		final StartListener startListener = new StartListener(this);
		// Each listener is both added to the Hooks list and registered with Hooks.
		Hooks.get().add(startListener);
		Hooks.register(startListener);

		final ConfigListener configListener = new ConfigListener(this);
		Hooks.get().add(configListener);
		Hooks.register(configListener);
	}

	@Override
	public void onCreate() {
		// Ends its own process when the installed app carries the debuggable flag.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		AppLs.Helper.init(this);

		final RestLibrary tempLibrary = Utils.nonNull(restLibrary);

		final SharedPreferences prefs = TypedPrefsManager.getPrefs(this);
		// Normalises the stored build number: missing gives -1, anything below -1 is logged and
		// reset to -1, and values of 999 or more are divided by 1000, e.g. 925003 becomes 925,
		// matching how getBuildNumber derives the current number.
		int buildNumber = prefs.getInt("prefs_version", -1);
		if (buildNumber < -1) {
			final Exception e = new Exception();
			Log.e("EqApplication", "loadPrevBuildNum bad prefs_version="
					+ buildNumber, e);
			buildNumber = -1;
		} else if (buildNumber >= 999) {
			buildNumber = buildNumber / 1000;
		}
		final int currentBuildNumber = getBuildNumber(this);
		prevBuildNum = buildNumber;

		this.prefs = prefs;
		// All four prefs classes must be registered before load so their values are read in one
		// pass.
		typedPrefsManager = new TypedPrefsManager(prefs);
		typedPrefsManager.register(TypedPrefs.class);
		typedPrefsManager.register(ThemePrefs.class);
		typedPrefsManager.register(RestLibrary.Prefs.class);
		typedPrefsManager.register(RestViews.Prefs.class);
		typedPrefsManager.load();

		// On a build change the cache is cleared and the renderer reset before VersionUpgrades
		// migrates from the old to the new number.
		if (buildNumber != currentBuildNumber) {
			Log.w("EqApplication", "Detected version change, from="
					+ buildNumber + " to=" + currentBuildNumber);
			AppCache ccache = AppCache.getInstance();
			ccache.clear();

			MilkRenderer.reset(this);
			VersionUpgrades.onVersionChanged(this, buildNumber,
					currentBuildNumber);
		} else {
			// do we need to react on SDK version change?
			final int last_sdk = prefs.getInt("last_sdk", 0);
			if (last_sdk > 0 && last_sdk != android.os.Build.VERSION.SDK_INT) {
				VersionUpgrades.onSdkChanged(this, last_sdk);
			} else if (last_sdk == 0) {
				prefs.edit().putInt("last_sdk", android.os.Build.VERSION.SDK_INT).commit();
			}
		}

		// Default sort orders depend on the previous build number, so this follows the
		// normalisation above.
		RestLibrary.Prefs.setDefaultSorts(buildNumber);

		// register listener
		typedPrefsManager.addListener(listener);

		AppSetup.init(this);

		// Created after the typed prefs load because applyTheme reads ThemePrefs values registered
		// and loaded above.
		themeManager = new SkinnableThemeManager(this, Utils.nonNull(prefs), this);
		themeManager.applyTheme(ThemePrefs.theme_pak, ThemePrefs.theme_id,
				ThemePrefs.lang, true, true, true);

		perfBoost = new PerfBoost(this);
		executors = new AppExecutors();

		super.onCreate();

		StartupTasks.run(this);

		// If the query throws, screenOn keeps its default of true.
		try {
			screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.isInteractive();
		} catch (Throwable th) { // don't crash in case of error here
			Log.e("EqApplication", "", th);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
		filter.addAction("com.microntek.bootcheck");
		filter.addAction("com.glsx.boot.ACCOFF");
		registerReceiver(shutdownReceiver, filter);

		// The user-configured shutdown action is registered separately, and values of two
		// characters or fewer are ignored, so a bad action cannot undo the registration above.
		final String shutdownIntent = prefs.getString("shutdown_intent", null);
		if (shutdownIntent != null && shutdownIntent.length() > 2) {
			filter = new IntentFilter();
			filter.addAction(shutdownIntent);
			try {
				registerReceiver(shutdownReceiver, filter);
			} catch (Throwable th) {
				Log.e("EqApplication", "", th);
			}
		}

		filter = new IntentFilter(
				ACTION_ASK_FOR_DATA_PERMISSION);
		filter.addAction(ACTION_RELOAD_DATA);
		registerReceiver(dataPermissionReceiver, filter);

		BusSetup.init(this);

		// start headset service if needed
		try {
			if (TypedPrefs.resume_on_headset || TypedPrefs.resume_on_bt) {
				HeadsetMicroService.start(this);
			}
		} catch (Throwable th) {
			Log.e("EqApplication", "", th);
		}

		MilkPluginService.init();

		if (prefs != null) {
			if (SoLoader.isLoaded()) {
				TagEncoding.setEncoding(prefs.getString("tag_encoding", null));

				// Devices reporting a memoryClass of at least 0x100 get a 24 MiB tag buffer; all
				// others get 8 MiB.
				TagReader
						.setBufferSize((DeviceInfo.memoryClass >= 0x100 ? (24 * 1024 * 1024)
								: (8 * 1024 * 1024)));
			}
		}

		appScanner = new AppScannerSupport(this);
		appScanner.start();
		// Both providers are resolved after the scanner starts; dataApi is built only when a
		// provider and the executors exist.
		restProvider = findRestProvider();
		milkRestProvider = findMilkRestProvider();
		restProvider.setMilkProvider(milkRestProvider);

		if (restProvider != null && executors != null) {
			dataApi = new DataApi(restProvider, executors, tempLibrary);
		}

		// The album art provider needs native code, so it stays null when the libraries did not
		// load.
		if (SoLoader.isLoaded()) {
			artProvider = new AlbumArtProvider(this, Utils
					.nonNull(getTheme()), tempLibrary);
		}

		// Below Android O, calls the hidden static UserManager.get(Context) by reflection; any
		// failure is only logged as a warning.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			// initialize UserManager through its static get(Context) via reflection
			try {
				Method m = UserManager.class.getMethod("get", Context.class);
				m.invoke(null, this);
			} catch (Throwable th) {
				Log.w("EqApplication", "", th);
			}
		}

		// Platform fixes are applied only on SDK levels from M through N inclusive.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N) {
			PlatformFixes.apply();
		}
	}

	/**
	 * Takes the locally running provider instance behind restLibrary.uri and releases the client;
	 * any exception, including a null client or a failed cast, is logged, and a new provider is
	 * attached under the same URI, so the result is never null.
	 */
	private RestProvider findRestProvider() {
		RestProvider result = null;
		try {
			ContentProviderClient cpc = getContentResolver()
					.acquireContentProviderClient(restLibrary.uri);

			result = (RestProvider) cpc.getLocalContentProvider();
			cpc.release();
		} catch (Exception ex) {
			Log.e("EqApplication", "Failed to acquire RestProvider", ex);
		}
		if (result == null) {
			result = new RestProvider();
			Utils.attachProvider(this, result, restLibrary.uri);
		}

		return result;
	}

	/**
	 * Same lookup-or-attach procedure as findRestProvider, for the MilkRest URI.
	 */
	private MilkRestProvider findMilkRestProvider() {
		MilkRestProvider result = null;
		try {
			ContentProviderClient cpc = getContentResolver()
					.acquireContentProviderClient(MilkRest.getUri());
			result = (MilkRestProvider) cpc.getLocalContentProvider();
			cpc.release();
		} catch (Exception ex) {
			Log.e("EqApplication", "Failed to acquire MilkProvider", ex);
		}
		if (result == null) {
			result = new MilkRestProvider();
			Utils.attachProvider(this, result,
					MilkRest.getUri());
		}

		return result;
	}

	@Override
	public final String getMainPackage() {
		return "com.lanvobex.audioplayer";
	}

	@Override
	public final String getAppPackage() {
		return getPackageName();
	}

	/**
	 * Returns 0 when the package info cannot be found.
	 */
	private static int readVersionCode(Context context) {
		int result = 0;
		try {
			final PackageManager pm = context.getPackageManager();
			result = pm
						.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("EqApplication", "can't get package info", e);
		}

		return result;
	}

	private static int getVersionCode(Context context) {
		if (cachedVersionCode == 0) {
			cachedVersionCode = readVersionCode(context);
		}
		return cachedVersionCode;
	}

	/**
	 * Version codes of 999 or more are divided by 1000, e.g. 925003 gives 925; smaller codes are
	 * returned unchanged with a warning.
	 */
	private static int getBuildNumber(Context context) {
		final int vc = getVersionCode(context);
		int result = vc;

		if (vc >= 999) {
			result = vc / 1000;
		} else {
			Log.w("EqApplication", "getBuildNumber raw buildNum=" + vc);
		}

		return result;
	}

	@Override
	public final int getAppBuildNumber() {
		return getBuildNumber(this);
	}

	@Override
	public final int[] getUpgradeVersions() {
		return VersionUpgrades.getVersions();
	}

	@Override
	public final SharedPreferences getSharedPrefs() {
		return prefs;
	}

	@Override
	public final ThemeProvider getThemeProvider() {
		return Utils.nonNull(themeManager);
	}

	@Deprecated
	private static final Application getInstance() {
		return instance;
	}

	/**
	 * Does nothing unless native libraries are loaded. The first call runs the work on a new
	 * thread and starts a library scan when there was no earlier build number; later calls run it
	 * inline on the caller's thread, except when the first thread is still running and the caller
	 * already holds the Sync lock.
	 */
	protected final void unlock(final Activity activity) {
		if (!SoLoader.isLoaded()) {
			return;
		}

		final Runnable runnable = new Runnable() {
			@Override
			public final void run() {
				try {
					Activity activity2 = activity;
					// With no activity passed, the current top activity is used; with none at all
					// the run ends without touching Sync.
					if (activity2 == null) {
						activity2 = BaseActivity
								.getTopActivity();
						if (activity2 == null) {
							return;
						}
					}

					if (!unlocked && restLibrary != null) {
						unlocked = DataPermissions
								.check(getApplicationContext(), restLibrary, "com.lanvobex.audioplayer.unlock");
					}

					// The Sync session is begun, attached to the activity, committed and marked as
					// state 1 under one lock so no other Sync call can interleave.
					synchronized (Sync.class) {
						Sync.begin("c");
						Sync.attach(activity2, 1);
						Sync.commit();
						Sync.setState(1);
					}
					unlockThread = null; // release unlocked thread
				} catch (Exception ex) {
					Log.e("EqApplication", "", ex);
				}
			}
		};

		if (!unlockStarted) {
			unlockThread = new Thread(runnable);
			unlockThread.start();
			unlockStarted = true;

			if (prevBuildNum <= 0) {
				appScanner.scan();
			}
		} else {
			if (unlockThread != null && Thread.holdsLock(Sync.class)) {
				return; // lock already held on this thread - skip to avoid dead-locking
			} else {
				runnable.run();
			}
		}

	}

	@Override
	public final boolean isAppLsOk() {
		return AppLs.Helper.ok;
	}

	@Override
	public final int getAppLsCode() {
		return AppLs.Helper.code;
	}

	@Override
	public final Resources getThemedResources() {
		// Returns the skin resources stored by onThemeChanged, falling back to the base resources
		// before any theme is applied.
		final Resources theme = resources;
		if (theme == null) {
			return Utils.nonNull(super.getResources());
		} else {
			return theme;
		}
	}

	@Override
	public Theme getTheme() {
		// Falls back to the platform theme until onThemeChanged stores the skinned one.
		final Theme theme = this.theme;
		if (theme == null) {
			return super.getTheme();
		} else {
			return theme;
		}
	}

	@Override
	public final void handleSyncIntent(Context context, Intent intent) {
		// Held across begin and handleIntent so no other Sync sequence interleaves.
		synchronized (Sync.class) {
			Sync.begin("sac");
			Sync.handleIntent(context, intent, 0);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The theme manager sees the new configuration before the superclass handles it.
		themeManager.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onTrimMemory(final int level) {
		super.onTrimMemory(level);

		// free the memory?
		if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
				|| level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE
				|| level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			Log.w("EqApplication", "onTrimMemory =>freeMem level=" + level);
			clearMemory();
		}
	}

	@Override
	public void onLowMemory() {
		Log.w("EqApplication", "onLowMemory clearCache");
		clearMemory();
	}

	/**
	 * Drops album art cache, SQLite memory and then asks for a garbage collection.
	 */
	private void clearMemory() {
		if (artProvider != null) {
			artProvider.clearCache();
		}

		// drop DB caches
		SQLiteDatabase.releaseMemory();

		// force GC immediately
		System.gc();
	}

	@Override
	public final void onThemeChanged(SkinnableThemeManager _thManager, Theme theme) {
		Resources r = _thManager.getSkinResources();
		// A skin without its own resources falls back to the base resources.
		if (r == null) {
			resources = super.getResources();
		} else {
			resources = r;
		}

		this.theme = theme;

		// The art provider may not exist yet, since it is created later in onCreate or not at all.
		if (artProvider != null) {
			artProvider.setTheme(theme);
		}
	}

	@Override
	public Object getSystemService(String name) {
		switch (name) {
		case "__DbAPI":
			return dbApi;
		case "__DataHostUtils":
			return dataHostUtils;

		case "RestLibrary":
			return restLibrary;
		case "__RestProvider":
			return restProvider;
		case "MilkRestProvider":
			return milkRestProvider;

		case "TypedPrefsManager":
			return typedPrefsManager;
		case "__SharedPrefs":
			return prefs;
		case "__ThemeManager":
			return themeManager;
		case "__AAProvider":
			return artProvider;
		case "__DataAPI":
			return dataApi;
		case "__Executors":
			return executors;
		case "__PerfBoost":
			return perfBoost;
		case "__NativePluginManager":
			return nativePluginManager;
		case "AppLSHelper":
			return appLsHelper;
		case "__AppScannerSupport":
			return appScanner;

		case "_UpdateCheckHelper":
			// Created lazily on the first request and reused afterwards.
			if (updateCheckHelper == null) {
				updateCheckHelper = new UpdateCheckHelper(this);
			}
			return updateCheckHelper;

		default:
			return super.getSystemService(name);
		}
	}

	@Override
	public final String getAppLsInfo() {
		final AppLs.Helper appLsHelper = this.appLsHelper;
		// Returns an empty string when there is no helper.
		return appLsHelper != null ? appLsHelper.getInfo() : "";
	}

	@Override
	public boolean getBooleanState(int what) {
		switch (what) {
		case 2131559176:
			return screenOn;
		case 2131558956:
			return flag2;
		case 2131558476:
			return ScanDispatcherService.getState() != 0;

		case 2131559263:
			return stringState != null;

		default:
			return super.getBooleanState(what);
		}
	}

	@Override
	public <T> T getObjectState(int what) {
		switch (what) {
		case 2131559178:
			return (T) BaseActivity.getTopActivity();
		case 2131559179:
			return (T) BaseActivity.getLastActivity();
		case 2131559404:
			return (T) AlertDialogActivity
					.getTopAlert();
		default:
			return super.getObjectState(what);
		}
	}

	@Override
	public String getStringState(int what) {
		switch (what) {
		case 2131559263:
			return stringState;
		default:
			return super.getStringState(what);
		}
	}

	private BroadcastReceiver dataPermissionReceiver;

	@Override
	public void onBusMsg(MsgBus source, int msg, int arg1, int arg2, Object obj) {
		switch (msg) {
		case 252510544:
			appLsHelper.handle(obj);
			break;
		case 2131558955:
			flag2 = arg1 == 1;
			break;
		case 2131558458:
			// Unlocking is deferred 250 ms on the main thread, with no activity, so unlock picks
			// the top activity itself.
			MainThread.instance
					.runDelayed(new UnlockTask(this), 250L);
			break;
		case 2131558463:
			final Activity act = BaseActivity
					.getTopActivity();
			ConfigLauncher.open(act != null ? act : this);
			break;
		case 2131558459: {
			final boolean grant = arg1 == 1;
			// arg1 == 1 grants scanning permission to the scanner; any other value revokes it.
			appScanner.setGranted(grant);
			break;
		}
		case 2131559358:
			if (obj instanceof CharSequence) {
				final Activity a = BaseActivity.getTopActivity();
				ActivityLauncher
						.openUri(a != null ? a : this, Uri
								.parse(obj.toString()), arg2);
			}
			break;
		case 2131558464:
			// A Bundle carries a full scan request; otherwise obj is the reason string ("unknown"
			// if absent), arg1 == 0 and arg2 == 1 set two of the scan flags.
			if (obj instanceof Bundle) {
				ScanDispatcherService.scanBundle(this,
						(Bundle) obj);
			} else {
				ScanDispatcherService.scan(this, obj instanceof String ? (String) obj : "unknown",
						false, arg1 == 0,
						false,
						false,
						arg2 == 1,
						false,
						false, true);
			}
			break;
		case 2131558465:
			MilkScanService.scan(this, obj instanceof String
					? (String) obj : "unknown",
					arg1 == 1);
			break;
		case 2131559399:
			if (obj instanceof NavigateRequest) {
				final Activity topActivity = BaseActivity
						.getTopActivity();
				if (topActivity != null) {
					BaseActivity
							.navigate(topActivity, (NavigateRequest) obj);
				}
			}
			break;
		case 2131559401:
			if (obj instanceof OpenRequest) {
				final Activity topActivity = BaseActivity
						.getTopActivity();
				if (topActivity != null) {
					BaseActivity
							.open(topActivity, (OpenRequest) obj);
				}
			}
			break;
		case 2131558466:
			if (obj instanceof ActionRequest) {
				final Activity topActivity = BaseActivity
						.getTopActivity();
				// Action requests go to the handler matching the top activity's type; other
				// activity types drop the request.
				if (topActivity instanceof BaseActivity) {
					BaseActivity.handleAction((BaseActivity) topActivity,
							(ActionRequest) obj);
				} else if (topActivity instanceof SettingsActivity) {
					BaseActivity.handleSettingsAction((SettingsActivity) topActivity,
							(ActionRequest) obj);
				}
			}
			break;
		case 2131558462: {
			final Context ctx = BaseActivity
					.getTopActivity();
			ActivityLauncher
					.start(ctx != null ? ctx
							: this, SettingsActivity.class, arg1, arg2,
					obj);
			break;
		}
		case 2131559217:
			// obj is cast directly, so it must be a String or null.
			stringState = (String) obj;
			break;
		case 2131559218:
			stringState = null;
			break;
		default:
			super.onBusMsg(source, msg, arg1, arg2, obj);
			break;
		}
	}

	/**
	 * Both actions are registered for dataPermissionReceiver in onCreate.
	 */
	private static final String ACTION_ASK_FOR_DATA_PERMISSION = "com.lanvobex.audioplayer.ACTION_ASK_FOR_DATA_PERMISSION";
	private static final String ACTION_RELOAD_DATA = "com.lanvobex.audioplayer.ACTION_RELOAD_DATA";
}
