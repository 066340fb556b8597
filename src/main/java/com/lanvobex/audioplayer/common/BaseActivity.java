/*
 * Base activity that keeps two weak-reference stacks of started activities, syncs the activity's
 * media controller with the player's media session, and runs storage-access and file-picker
 * requests whose results come back as messages on the app bus. onCreate takes the player state bus
 * from the application context, subscribes to its message bus and applies window flags before
 * super.onCreate; onDestroy unsubscribes. onStart pushes the activity onto the stacks, and static
 * helpers such as requestStorageAccess use the top non-temp activity to launch system pickers.
 * Skin changes are checked on resume, on configuration change and, when the reloadSkin flag is
 * set, on stop.
 */
package com.lanvobex.audioplayer.common;

import internal.AccessibilityActions;
import support.ActivityHelper;
import support.ActivityHost;
import internal.ActivityRunnable;
import support.ThemeState;
import support.PlatformFlags;
import internal.CreateFileRequest;
import internal.StartupDialogClickListener;
import internal.EdgeToEdgeHelper;
import common.FeatureFlags;
import internal.KeyEventHandler;
import internal.MediaSessionHandle;
import common.MediaSessionHolder;
import internal.OpenFileRequest;
import internal.PathUtils;
import _u5c5.PermissionUtils;
import internal.StorageAccessRequest;
import internal.StorageHelper;
import internal.StorageVolumes;
import common.ThemeManager;
import internal.ToastHelper;
import common.WeakRefStack;
import lib.MediaSessionWrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.support.v4.media.session.B;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBus.StateBusHelper;
import com.lanvobex.widget.app.ActivityPermissionHelper;
import com.lanvobex.widget.app.BasePowerWidgetActivity;
import com.lanvobex.widget.app.PseudoAlertDialog;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

@SuppressWarnings("WeakerAccess")
public abstract class BaseActivity extends BasePowerWidgetActivity implements MsgBusSubscriber {
	/**
	 * Activities flagged through setAsLastStartedNonTempActivity, newest at the highest index;
	 * each add first prunes earlier entries of the same instance, so a live instance is held at
	 * most once.
	 */
	public static final WeakRefStack nonTempActivities = new WeakRefStack(true, 4, WeakReference.class);
	/**
	 * Every activity of this class, pushed again on each onStart so the most recently started one
	 * is on top.
	 */
	public static final WeakRefStack lastStartedActivities = new WeakRefStack(true, 4, WeakReference.class);

	/**
	 * When true, each onStart also pushes this activity onto nonTempActivities.
	 */
	public boolean startedAsNonTemp;

	/**
	 * Holds MsgBus.DEFAULT until onCreate swaps in the player state bus's message bus; onDestroy
	 * unsubscribes from whichever bus is held here.
	 */
	public MsgBus msgBus2 = MsgBus.DEFAULT;
	public StateBus playerStateBus = StateBus.NOOP;
	/**
	 * Stays NOOP unless onAttachedToWindow finds a GUI bus, so the volume-key handling always gets
	 * a non-null bus.
	 */
	public StateBus guiStateBus = StateBus.NOOP;

	/**
	 * Theme manager version captured in onCreate; isSkinChanged compares it with the current
	 * version.
	 */
	public int skinVersion;
	public boolean detached;
	/**
	 * One-shot skip for onActivityResult; 0 means nothing is skipped.
	 */
	public int ignoredRequestCode;

	/**
	 * Main-looper handler for the delayed posts in onResume and onDestroy.
	 */
	public final Handler guiHandler = new Handler(Looper.getMainLooper());

	
	/**
	 * Intents recognised as permission intents go to ActivityPermissionHelper first; the normal
	 * start runs only when the helper does not start them.
	 */
	@Override
	public void startActivity(Intent intent) {
		if (ActivityPermissionHelper.isPermissionIntent(this, intent)) {
			if (ActivityPermissionHelper.tryStartPermission(this, intent)) {
				return;
			}
		}
		super.startActivity(intent);
	}

	
	/**
	 * With all=true every non-finishing activity in lastStartedActivities is finished; otherwise
	 * nonTempActivities is walked and SettingsActivity instances are kept. Entries are not removed
	 * here. A throw from one finish() is logged so the loop goes on to the remaining activities.
	 */
	public static void closeActivities(boolean all) {
		final WeakRefStack stack = all? lastStartedActivities : nonTempActivities;
		synchronized (stack) {
			for (int i = stack.size - 1; i >= 0; i--) {
				// The array is cast to WeakReference[] because both stacks were built with
				// WeakReference.class as their item type.
				final Reference ref = ((WeakReference[]) stack.items)[i];
				if (ref != null) {
					final Activity activity = (Activity) ref.get();
					if ((activity != null) && !activity.isFinishing()) {
						// Settings are kept open unless all activities are closed
						if (!all && activity instanceof SettingsActivity) {
							continue;
						}
						try {
							activity.finish();
						} catch (Throwable t) {
							Log.e("BaseActivity", "", t);
						}
					}
				}
			}
		}
	}

	/**
	 * These three exception types thrown during dispatch are logged and the event is reported as
	 * unhandled (false) instead of crashing the activity.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			return super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException iae) {
			Log.e("BaseActivity", "", iae);
		} catch (IndexOutOfBoundsException ioobe) {
			Log.e("BaseActivity", "", ioobe);
		} catch (IllegalStateException ise) {
			Log.e("BaseActivity", "", ise);
		}
		return false;
	}


	/**
	 * Makes the next onActivityResult() with this request code skip the permission result handling.
	 */
	public void ignoreNextActivityResultForPermission(int requestCode) {
		ignoredRequestCode = requestCode;
	}

	/**
	 * Results with request code 0 or with the code set by ignoreNextActivityResultForPermission
	 * skip permission handling, and that branch resets the skip to 0. For example, after ignoring
	 * 20011 the first 20011 result is skipped and a second one is handled. super is always called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 0 && ignoredRequestCode != requestCode) {
			handleOnActivityResultForPermission(this, requestCode, resultCode, data, false);
		} else {
			ignoredRequestCode = 0;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * On RESULT_OK, storage codes send msg_app_storage_perm_granted carrying the picked URI, and
	 * file codes send their dialog result with the URI or null. On other result codes only the
	 * file codes send a null result; storage codes send nothing.
	 */
	public static void handleOnActivityResultForPermission(Activity activity, int requestCode, int resultCode, Intent data, boolean silent) {
		// 20002/20003: storage access (persistable/not), 20010: create file, 20011: open file
		if (resultCode == Activity.RESULT_OK) {
			if ((requestCode == 20003) || (requestCode == 20002)) {
				// If data is null, getData throws inside this try, so only the log runs and no
				// granted message or toast is produced.
				try {
					final Uri res = data.getData();
					if (requestCode == 20002) {
						// Only 20002 takes a persistable read and write grant; 20003 uses the URI
						// without persisting it.
						activity.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					StorageHelper.grantCount++;
					MsgBusHelper.fromContextOrThrow(activity, R.id.bus_app).send(null, R.id.msg_app_storage_perm_granted, 0, 0, res);
					if (!silent) {
						if (activity instanceof BaseActivity) {
							ToastHelper.show(activity, Toast.LENGTH_SHORT, activity.getString(R.string.access_granted), null, 2000);
						} else {
							Toast.makeText(activity, R.string.access_granted, 2000).show();
						}
					}
				} catch (Throwable t) {
					Log.e("BaseActivity", "data=" + data, t);
				}
			} else if (requestCode == 20010) {
				// The tag is the identity hash of the activity receiving the result, the same
				// value askToCreateFile and askToOpenFile send when the picker cannot be started.
				MsgBusHelper.fromContextOrThrow(activity, R.id.bus_app).send(null, R.id.msg_app_create_file_dialog_res, fileDialogResTag(activity), 0, data != null? data.getData() : null);
			} else if (requestCode == 20011) {
				MsgBusHelper.fromContextOrThrow(activity, R.id.bus_app).send(null, R.id.msg_app_open_file_dialog_res, fileDialogResTag(activity), 0, data != null? data.getData() : null);
			}
		} else {
			if (requestCode == 20010) {
				MsgBusHelper.fromContextOrThrow(activity, R.id.bus_app).send(null, R.id.msg_app_create_file_dialog_res, fileDialogResTag(activity), 0, null);
			} else if (requestCode == 20011) {
				MsgBusHelper.fromContextOrThrow(activity, R.id.bus_app).send(null, R.id.msg_app_open_file_dialog_res, fileDialogResTag(activity), 0, null);
			}
		}
	}


	public void handleOnActivityResultForPermission(int requestCode, int resultCode, Intent data, boolean silent) {
		handleOnActivityResultForPermission(this, requestCode, resultCode, data, silent);
	}

	/**
	 * Identity hash of the activity, or 0 for null.
	 */
	public static int fileDialogResTag(Activity a) {
		return a != null? System.identityHashCode(a) : 0;
	}


	/**
	 * Prefers the top non-temp activity and falls back to the top of lastStartedActivities when
	 * none is alive.
	 */
	public static Activity getLastStartedNonTempOrTempActivity() {
		final Activity activity = getLastStartedNonTempActivity();
		if (activity != null) {
			return activity;
		}
		return getLastStartedActivity();
	}


	/**
	 * Scans from the top and returns the first activity that is alive, not finishing and not
	 * destroyed, removing each stale entry passed on the way. Example: with [A, B] where B is
	 * finishing, B is removed and A is returned. Entries below the returned one are left as they
	 * are.
	 */
	public static Activity getLastStartedNonTempActivity() {
		synchronized (nonTempActivities) {
			for (int i = nonTempActivities.size - 1; i >= 0; i--) {
				final Reference ref = ((WeakReference[]) nonTempActivities.items)[i];
				if (ref != null) {
					final Activity activity = (Activity) ref.get();
					if ((activity != null) && !activity.isFinishing() && !activity.isDestroyed()) {
						return activity;
					}
				}
				nonTempActivities.removeAt(i);
			}
			return null;
		}
	}


	/**
	 * Same top-down scan as getLastStartedNonTempActivity, but destroyed activities still count as
	 * long as they are not finishing.
	 */
	public static Activity getLastStartedActivity() {
		synchronized (lastStartedActivities) {
			for (int i = lastStartedActivities.size - 1; i >= 0; i--) {
				final Reference ref = ((WeakReference[]) lastStartedActivities.items)[i];
				if (ref != null) {
					final Activity activity = (Activity) ref.get();
					if ((activity != null) && !activity.isFinishing()) {
						return activity;
					}
				}
				lastStartedActivities.removeAt(i);
			}
			return null;
		}
	}

	/** Whether there is a non finishing activity with same or derived from the same class */
	public static boolean hasStartedNonTempActivity(final Class clazz) {
		synchronized (nonTempActivities) {
			for (int i = nonTempActivities.size - 1; i >= 0; i--) {
				final Reference ref = ((WeakReference[]) nonTempActivities.items)[i];
				final Activity activity;
				if (ref != null && (activity = (Activity) ref.get()) != null && !activity.isFinishing()) {
					if (clazz.isAssignableFrom(activity.getClass())) {
						return true;
					}
				} else {
					nonTempActivities.removeAt(i);
				}
			}
			return false;
		}
	}


	/**
	 * Prune then push moves the activity to the top. Example: [A, B] plus register A gives [B, A].
	 */
	public static void registerLastStartedActivity(final Activity activity) { 
		synchronized (lastStartedActivities) {
			pruneActivityStack(lastStartedActivities, activity);
			lastStartedActivities.add(new WeakReference<Activity>(activity));
		}
	}

	public static void registerLastStartedNonTempActivity(final Activity activity) {
		synchronized (nonTempActivities) {
			pruneActivityStack(nonTempActivities, activity);
			nonTempActivities.add(new WeakReference<Activity>(activity));
		}
	}


	/**
	 * Callers must hold the stack's lock, as both register methods do. Iterating downward keeps
	 * removeAt(i) from shifting entries that are still to be visited. Null refs, collected
	 * activities, finishing activities and earlier entries of the given instance are all dropped.
	 */
	public static void pruneActivityStack(final WeakRefStack stack, final Activity activity) {
		// Clear non-referenced or same entries
		for (int i = stack.size - 1; i >= 0; i--) {
			final Reference ref = ((WeakReference[]) stack.items)[i];
			if (ref == null) {
				stack.removeAt(i);
				continue;
			}
			final Activity act = (Activity) ref.get();
			if (act == null) {
				stack.removeAt(i);
				continue;
			}
			if ((act == activity) || act.isFinishing()) {
				// Removing previous entries with this instance or finishing activities
				stack.removeAt(i);
			}
		}
	}

	/**
	 * Called before onStart, this only sets the flag and onStart registers the activity; once
	 * started, it registers at once.
	 */
	public void setAsLastStartedNonTempActivity() {
		this.startedAsNonTemp = true;
		if (this.started) { // Already started
			registerLastStartedNonTempActivity(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The player bus is looked up through the application context, and the OrThrow variant
		// throws when that bus is missing.
		final Context ctx = getApplicationContext();
		final StateBus sb = StateBusHelper.fromContextMainThOrThrow(ctx, R.id.bus_player);
		this.playerStateBus = sb;

		MsgBus msgBus2 = sb.getStateMsgBus();
		this.msgBus2 = msgBus2;
		msgBus2.subscribe(this);
		
		final ThemeManager themeManager = (ThemeManager) ThemeState.get(ctx);
		skinVersion = themeManager.version;
		
		// awakeCount counts keep-screen-on requests on the shared helper, so only the request that
		// raises it to 1 adds the window flag.
		if (FeatureFlags.keepScreenOn.value) {
			// Reference counted, the flag is set by the first request only
			final ActivityHelper helper = activityHelper;
			if (++helper.awakeCount == 1) {
				helper.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		if (FeatureFlags.fullscreen.value) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Short-edges cutout mode applies from API 28 through 34 in fullscreen; outside
			// fullscreen, API 30 and later use ALWAYS.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				AccessibilityActions.setCutoutMode(getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			AccessibilityActions.setCutoutMode(getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && FeatureFlags.edgeToEdge.value) {
			EdgeToEdgeHelper.enable(this);
		}

		// Window flags and the edge-to-edge setup run before super.onCreate.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Routed through setContentViewSafely from the superclass.
		setContentViewSafely(layoutResID);
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public void setOrientationFromPrefs() {
		// Value 1 requests portrait and 2 landscape; any other value leaves the requested
		// orientation unchanged.
		switch (FeatureFlags.orientation.value) {
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}
	}


	
	@Override
	public void onStart() {
		super.onStart();
		
		// Registration runs after super.onStart, then the media controller is synced with the
		// current session.
		registerLastStartedActivity(this);
		if (this.startedAsNonTemp) {
			registerLastStartedNonTempActivity(this);
		}
		
		setMediaControllerAsNeeded(this, playerStateBus);
	}

	
	/**
	 * The controller comes from the player's media session holder through its wrapper's controller
	 * holder and is set only when it differs from the current one. With no session, the activity
	 * keeps no controller and the volume keys control the music stream.
	 */
	public static void setMediaControllerAsNeeded(Activity activity, StateBus sb) {
		final MediaController mc = activity.getMediaController();
		final MediaSessionHolder mediaSessionHolder = (MediaSessionHolder)sb.getObjectState(R.id.state_player_media_session);
		final MediaSessionWrapper session;
		final MediaController controller;
		if (mediaSessionHolder != null && (session = mediaSessionHolder.handle) != null) {
			controller = ((B) ((MediaSessionHandle) session.controllerHolder).controller).В;
		} else {
			controller = null;
		}
		if (mc != controller) {
			activity.setMediaController(controller);
		}
		if (controller != null){
			return;
		}
		activity.setMediaController(null); // Ensure we don't have media controller connected
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public Handler getGuiHandler() {
		return guiHandler;
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
		} catch (IllegalArgumentException iae) {
			Log.e("BaseActivity", "", iae);
			try {
				// Mark the super call as done so the framework doesn't throw
				final Field field = Activity.class.getDeclaredField("mCalled");
				field.setAccessible(true);
				field.set(this, true);
			} catch (IllegalArgumentException e) {
				Log.e("BaseActivity", "", e);
			} catch (IllegalAccessException e) {
				Log.e("BaseActivity", "", e);
			} catch (NoSuchFieldException e) {
				Log.e("BaseActivity", "", e);
			}
		}
		// isSkinChanged may also reset the helper's state. The posted ActivityRunnable uses code 0
		// with no delay, or 500 ms on API 34 when PlatformFlags.needsResumeDelay is set.
		if (!isFinishing() && isSkinChanged()) {
			long delay = 0;
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				if (PlatformFlags.needsResumeDelay) {
				   delay = 500;
				}
			}
			guiHandler.postDelayed(new ActivityRunnable(this, 0), delay);
		}
	}
	
	@Override
	public void onDestroy() {
		// The controller is cleared and the bus unsubscribed before super.onDestroy. On API 25 and
		// lower an ActivityRunnable with code 1 is posted 32 ms later.
		setMediaController(null);
		msgBus2.unsubscribe(this);

		super.onDestroy();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			guiHandler.postDelayed(new ActivityRunnable(this, 1), 32);
		}

	}
	
	@Override
	public void onStop() {
		// Cleared before super.onStop; onStart sets it again through setMediaControllerAsNeeded.
		setMediaController(null);
		
		super.onStop();
		
		// The skin reloads when its file is missing or its modification time differs from
		// manager.skinFileTime. cmd_gui_unset_modal is sent on the GUI bus before reloadSkin is
		// called.
		if (FeatureFlags.reloadSkin.value) {
			final ThemeState t = this.themeManager;
			if (t != null) {
				final ThemeManager manager = (ThemeManager) t;
				final SkinInfo info = manager.skinInfo;
				if (info != null && !TUtils.isEmpty(info.filePath)) {
					final File f = new File(info.filePath);
					if (!f.exists() || f.lastModified() != manager.skinFileTime) {
						Log.w("SkinnableThemeManager", "Reloading skin");
						MsgBusHelper.fromContextOrThrow(manager.context, R.id.bus_gui).send(manager, R.id.cmd_gui_unset_modal, 0, 0, null);
						manager.reloadSkin(info.packageName, info.styleRes, manager.skinPrefs, true, false, false, true);
					}
				}
			}
		}

	}
	
	@Override
	public void onBackPressed() {
		// An IllegalStateException from the default back handling is logged instead of crashing.
		try {
			super.onBackPressed();
		} catch (IllegalStateException ise) {
			Log.e("BaseActivity", "", ise);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		// detached is cleared before super runs and set again in onDetachedFromWindow.
		detached = false;
		super.onAttachedToWindow();

		// Keep the default bus if the GUI bus isn't available
		StateBus sb = StateBusHelper.fromContextMainTh(this, R.id.bus_gui);
		if (sb != null) {
			guiStateBus = sb;
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		detached = true;
		super.onDetachedFromWindow();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void recreate() {
		super.recreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change recreates the activity only when the skin has changed and the
		// activity is not finishing.
		if (!isFinishing() && isSkinChanged()) {
			recreate();
		}
	}

	/**
	 * True when the manager's version differs from skinVersion or its themeKey is not the same
	 * object as themedResources. This is not a pure query: if the helper's state is 1 or more, it
	 * is reset to 1 and updateState runs. It returns false when no theme manager is set.
	 */
	public final boolean isSkinChanged() {
		final ThemeState t = this.themeManager;
		if (t != null) {
			final ThemeManager manager = (ThemeManager) t;
			if ((skinVersion != manager.version) || (themedResources != manager.themeKey)) {
				final ActivityHelper helper = activityHelper;
				if (helper.state >= 1) {
					helper.state = 1;
					helper.updateState();
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * Service start, service connect and pipeline start resync the media controller; service stop
	 * clears it. Other messages are ignored.
	 */
	@Override
	public void onBusMsg(MsgBus msgBus, final int wh, int arg1, int arg2, Object obj) {
		switch (wh) {
			case R.id.msg_player_service_started:
			case R.id.msg_player_service_connected:
			case R.id.msg_pipeline_started: {
				setMediaControllerAsNeeded(BaseActivity.this, playerStateBus);
			}
			break;
			case R.id.msg_player_service_stopped: {
				setMediaController(null);
			}
			break;
		}
	}

	/**
	 * Needs a live non-temp activity; without one, a failure message is sent on the given
	 * context's bus. Uses 20002 for persistable requests and 20003 otherwise.
	 */
	public static void requestStorageAccess(Context context, StorageAccessRequest req) {
		final Activity ac = getLastStartedNonTempActivity();
		if (ac == null) {
			Log.e("BaseActivity", "FAIL !act", new Exception());
			MsgBusHelper.fromContextOrThrow(context, R.id.bus_app).send(null, R.id.msg_app_storage_perm_failed, 0, 0, null);
			return;
		}
		final boolean persist = req.persistable;
		final Uri uri = req.initialUri;
		int acCode = persist? 20002 : 20003;
		final String fsPath = req.path;
		try {
			if (!req.forceDocumentTree) {
				// With scoped storage and no path, the primary volume's tree intent is used.
				if (PlatformFlags.scopedStorage && TUtils.isEmpty(fsPath)) {
					StorageManager stm = (StorageManager)ac.getSystemService(Context.STORAGE_SERVICE);
					StorageVolume vol = stm.getPrimaryStorageVolume();
					ac.startActivityForResult(vol.createOpenDocumentTreeIntent(), acCode);
					return;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && TUtils.isStoragePath(fsPath)) {
					StorageManager stm = (StorageManager)ac.getSystemService(Context.STORAGE_SERVICE);
					StorageVolume vol = null;
					// UUID paths are matched by volume UUID, and the UUID "primary" matches the
					// primary volume; other paths are resolved by file. When nothing matches, the
					// primary volume is used and a toast is shown.
					if (StorageHelper.isUuidPath(fsPath)) {
						final String uuid = PathUtils.getVolumeUuid(fsPath);
						for (Object o : stm.getStorageVolumes()) {
							StorageVolume v = StorageVolumes.from(o);
							if (uuid.equals(v.getUuid()) || (v.isPrimary() && "primary".equals(uuid))) {
								vol = v;
								break;
							}
						}
					} else {
						vol = stm.getStorageVolume(new File(fsPath));
					}
					if (vol == null) {
						Toast.makeText(ac, "FAIL using primary path=" + fsPath, Toast.LENGTH_SHORT).show();
						vol = stm.getPrimaryStorageVolume();
					}
					if (vol != null) {
						Intent intent = null;
						// A tree intent under scoped storage, otherwise a volume access intent
						// only without all-files access. With neither, the code logs and falls
						// through to the generic tree picker.
						if (PlatformFlags.scopedStorage) {
							intent = vol.createOpenDocumentTreeIntent();
						} else if (!PermissionUtils.hasAllFilesAccess(context)) {
							intent = vol.createAccessIntent(null);
						}
						if (intent != null) {
							if(uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
							}
							ac.startActivityForResult(intent, acCode);
							return;
						}
						Log.e("BaseActivity", "openAndroidPermissionDialog FAILED access intent for path=" + fsPath + " volume=" + vol);
					} else {
						Toast.makeText(ac, "FAIL !volume path=" + fsPath, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Generic tree picker used for forceDocumentTree and for fallbacks; the initial URI is
			// added on API 26 and later.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
			if(uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
			}
			ac.startActivityForResult(intent, acCode);
		} catch (Throwable t) {
			Log.e("BaseActivity", "", t);
			Toast.makeText(ac, t.getMessage(), Toast.LENGTH_SHORT).show();
			MsgBusHelper.fromContextOrThrow(ac, R.id.bus_app).send(null, R.id.msg_app_storage_perm_failed, 0, 0, null);
		}
	}




	/**
	 * Shown only when showRationale is set and message or extraMessage is a storage path;
	 * otherwise access is requested directly. The dialog text is built from the styled title, the
	 * write-access string (short form on API 24 and later) when a path is given, and the extra
	 * message, separated by blank lines.
	 */
	public static void askForWriteAccess(final Activity ac, final StorageAccessRequest req) {
		final Context context = ac.getApplicationContext();
		final String title = req.message;
		final String msg = req.extraMessage;
		if ((!(TUtils.isStoragePath(title) || TUtils.isStoragePath(msg)) || !req.showRationale)) {
			requestStorageAccess(context, req);
			return;
		}

		final int style = AUtils.resolveAttrResourceId(ac, R.attr.SubheadText);
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		if (!TUtils.isEmpty(title)) {
			AUtils.appendSpan(sb, title, AUtils.safeNewTextAppearanceSpan(ac, style));
		}
		if (!TUtils.isEmpty(req.path)) {
			if (sb.length() > 0) sb.append("\n\n");
			sb.append(ac.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N? R.string.file_no_write_access_can_enable_short : R.string.file_no_write_access_can_enable));
		}
		if (!TUtils.isEmpty(msg)) {
			if (sb.length() > 0) sb.append("\n\n");
			sb.append(msg);
		}
		// Both the dialog title and the button label default to grant_write_access when the
		// request leaves them empty.
		final String dialogTitle = TUtils.isEmpty(req.titleText)? ac.getString(R.string.grant_write_access) : req.titleText;
		final String dialogText = TUtils.isEmpty(req.positiveLabel)? ac.getString(R.string.grant_write_access) : req.positiveLabel;
		// The activity is cast to ActivityHost, so it must implement that interface.
		new PseudoAlertDialog.Builder((ActivityHost)ac).setTitle(dialogTitle)
				.setMessage(sb).setPreferVerticalButtons(true)
				.setPositiveButton(dialogText, new StartupDialogClickListener(context, 2, req)).show();
	}
	

	@SuppressLint("InlinedApi")
	public static void askToCreateFile(final Activity ac, final CreateFileRequest req) {
		if (TUtils.isEmpty(req.fileName)) {
			MsgBusHelper.fromContextOrThrow(ac, R.id.bus_app).send(null, R.id.msg_app_create_file_dialog_res, fileDialogResTag(ac), 0, null);
			return;
		}
		try {
			Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType(req.mimeType);
			i.putExtra(Intent.EXTRA_TITLE, req.fileName);
			ac.startActivityForResult(i, 20010);
		} catch (Throwable t) {
			Log.e("BaseActivity", "", t);
			Toast.makeText(ac, t.getMessage(), Toast.LENGTH_SHORT).show();
			MsgBusHelper.fromContextOrThrow(ac, R.id.bus_app).send(null, R.id.msg_app_create_file_dialog_res, fileDialogResTag(ac), 0, null);
		}
	}


	@SuppressLint("InlinedApi")
	public static boolean askToOpenFile(final Activity ac, final OpenFileRequest req) {
		try {
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType(req.mimeType);
			i.putExtra(Intent.EXTRA_TITLE, "");
			ac.startActivityForResult(i, 20011);
			return true;
		} catch (Throwable t) {
			Log.e("BaseActivity", "", t);
			Toast.makeText(ac, t.getMessage(), Toast.LENGTH_SHORT).show();
			MsgBusHelper.fromContextOrThrow(ac, R.id.bus_app).send(null, R.id.msg_app_open_file_dialog_res, fileDialogResTag(ac), 0, null);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Compares the event's own key code, not the keyCode parameter, and consumes the event
		// after sending cmd_nav_to_search.
		if (event.getKeyCode() == 84) {
			MsgBusHelper.fromContextOrThrow(this, R.id.bus_gui).send(null, R.id.cmd_nav_to_search, 0, 0, null);
			return true;
		}
		// Volume keys are consumed only when KeyEventHandler reports it handled them; otherwise
		// default handling runs.
		if (((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
				&&  KeyEventHandler.handle(this, keyCode, event, this.guiStateBus)) {
					return true;
				}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up uses the same volume-key test as onKeyDown, so both halves of a press reach
		// KeyEventHandler.
		if (((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
				&&  KeyEventHandler.handle(this, keyCode, event, this.guiStateBus)) {
					return true;
				}
		return super.onKeyUp(keyCode, event);
	}

}
