/*
 * A base activity for the player's screens that keeps weak static references to the last started
 * and current activities, so static helpers can reach a live activity. It subscribes to a message
 * bus in onCreate and unsubscribes in onDestroy, and applies keep-screen-on and fullscreen window
 * flags from preferences. When the theme's layout id no longer matches the one recorded at
 * creation, it finishes and relaunches itself on resume or on a configuration change. It keeps the
 * media controller in step with the player service's session, routes volume keys to the controller
 * or the status bus, handles the folder-picker round trip, and turns layout inflation failures
 * into a theme reset or a SkinFailedException.
 */
package com.lanvobex.audioplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.BasePowerWidgetActivity;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.KeepName;

import unnamed.AlertDialogWrapper;
import unnamed.Dialogs;
import unnamed.MessageBus;
import unnamed.SkinnableThemeManager;
import unnamed.StateBus;
import unnamed.ThemeManager;
import unnamed.UiUtils;

public abstract class BaseActivity extends BasePowerWidgetActivity implements MessageBus.BusMessageListener {
	/**
	 * Weak references do not keep a finished activity alive; the getters return null before the
	 * first set or once the activity has been collected.
	 */
	@Nullable private static WeakReference<Activity> startedActivity;
	@Nullable private static WeakReference<Activity> currentActivity;

	public static Activity getCurrentActivity() {
		return currentActivity != null? currentActivity.get(): null;
	}
	public static Activity getStartedActivity() {
		return startedActivity != null? startedActivity.get(): null;
	}

	/**
	 * Each call replaces the earlier reference; ListActivity sets it in onStart, and the folder
	 * picker button launches from it.
	 */
	public static void setCurrentActivity( @NonNull Activity activity) {
		currentActivity = new WeakReference<>(activity);
	}

	public static void setStartedActivity( @NonNull Activity activity) {
		startedActivity = new WeakReference<>(activity);
	}

	/**
	 * Set to the NOOP and NULL buses so the fields are non-null before onCreate and
	 * onAttachedToWindow replace them.
	 */
	@NonNull protected MessageBus skinnable = MessageBus.NOOP;
	@NonNull protected StateBus skinTheme = StateBus.NULL;
	@NonNull public final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Theme layout id seen in onCreate; isSkinChanged compares it with the current one to decide
	 * on a restart.
	 */
	private int skinVersion;
	/**
	 * Filled lazily by getPrefs.
	 */
	private SharedPreferences prefs;
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		Application app = (Application) getApplication();
		skinnable = provideBus(com.lanvobex.audioplayer.R.id.msg_skinnable_bus_provider);
		// Subscribing here pairs with the unsubscribe in onDestroy; while subscribed, onBusMsg
		// gets the service connected and started messages.
		skinnable.subscribe(this);
		skinVersion = ThemeManager.from(app).getLayoutId();

		// Both window flags are added before super.onCreate, so they are in place before any
		// content view is set.
		if(TypedPrefs.keep_screen_on) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if(TypedPrefs.hide_status_bar) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onWindowAttributesChanged( WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The skin state bus is looked up only once the window is attached; if none is found,
		// skinTheme keeps its earlier value, at first StateBus.NULL.
		StateBus b = StateBus.StateBusLookup.findBus(this, R.id.msg_skinnable_bus_provider_widget);
		if(b != null) skinTheme = b;
	}

	@Override
	protected void onDestroy() {
		// The media controller is detached before bus delivery stops and the activity is torn
		// down.
		setMediaController(null);
		skinnable.unsubscribe(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(TypedPrefs.check_for_skin_reload && tm != null) tm.onStart();
	}

	@Override protected void onStart() {
		super.onStart();
		// Each time the activity becomes visible it is recorded as the started activity and picks
		// up the player's current session controller.
		setStartedActivity(this);
		syncMediaController(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A theme change made while this activity was in the background causes a relaunch with the
		// same intent; the check is skipped once the activity is finishing.
		if(!isFinishing()) {
			if(isSkinChanged()) {
				finish();
				startActivity(getIntent());
			}
		}
	}

	@Override public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(!isFinishing() && isSkinChanged()) {
			finish();
			startActivity(getIntent());
		}
	}

	@Override public void recreate() {
		// The warning carries a fresh exception's stack trace, which shows where recreate was
		// called from.
		Log.w("BaseActivity", "", new Exception());
		super.recreate();
	}

	/**
	 * When the service or its session is absent, the controller is cleared and the volume keys
	 * fall back to STREAM_MUSIC.
	 */
	public static void syncMediaController( Activity a) {
		PlayerService service = PlayerService.getInstance();
		MediaController controller = a.getMediaController();
		MediaController newController = null;

		if(service != null && service.getMediaSession() != null) newController = service.getMediaSession().getController();

		// Reference comparison: the controller is only set when it is a different object from the
		// current one.
		if(controller != newController) {
			a.setMediaController(newController);
		}
		if(newController == null) {
			a.setMediaController(null);
			a.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	public static void clearMediaController( Activity a) {
		a.setMediaController(null);
	}

	/**
	 * Returns true when the key should be consumed; any key other than volume up or down returns
	 * false. controllerStatus gets 0x20 when the controller adjusts the volume or when nothing
	 * consumes the key, and 0x40 in intent mode. Example: volume up with a controller,
	 * volume_popup on and intent mode off posts one status message, adjusts by +1 and returns
	 * true. With no controller and intent mode off, it posts arg1 1 and arg2 0x20 and returns
	 * false, so the default handler still runs.
	 */
	public static boolean handleVolumeKey( Activity a, int keyCode, StateBus skinTheme) {
		boolean consume = false;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int controllerStatus = 0;

			MediaController controller = a.getMediaController();

			// Intent mode needs a non-null state bus with both states matching, and it always
			// makes the key consumed.
			boolean intentMode = skinTheme != null
					&& skinTheme.getStateIndex(R.id.SKIN_MORPH_STATE_TOGGLE_VOLUME_MODE) == R.id.toggle_on
					&& skinTheme.getStateIndex(2131558536) == 1;

			// On API 21 the controller path is taken even when volume_popup is off.
			if(controller != null && (TypedPrefs.volume_popup || Build.VERSION.SDK_INT == 21)) {
				if(!intentMode){
					MessageBus.MessageBusHelper.getBus(a, R.id.msg_status_view).postNow(null, 2131559173, 0, 0, null);
				}
				int dir = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
				controller.adjustVolume(dir, 0);
				controllerStatus = 0x20;
				consume = true;
			}
			if(intentMode) {
				consume = true;
				controllerStatus |= 0x40;
			}

			boolean inc = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
			if(!consume) {
				controllerStatus |= 0x20;
			}
			// With no controller, or in intent mode, the press is reported on the status bus with
			// arg1 1 for up and 0 for down, and the status flags as arg2.
			if(controller == null || intentMode) {
				MessageBus.MessageBusHelper.getBus(a, R.id.msg_status_view).postNow(null, 2131558626, inc? 1: 0,
						controllerStatus, null);
			}
		}
		return consume;
	}
	@Override public boolean onKeyDown( int keyCode, KeyEvent event) {
		// A volume key consumed by handleVolumeKey never reaches the default handler.
		if(handleVolumeKey(this, keyCode, skinTheme)) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onBackPressed() {
		// An IllegalStateException from the back handling is logged instead of ending the
		// activity.
		try {
			super.onBackPressed();
		} catch(IllegalStateException e) {
			Log.e("BaseActivity", "", e);
		}
	}

	/**
	 * Touch events that throw either of these exceptions are logged and reported as not handled.
	 */
	@Override public boolean dispatchTouchEvent( MotionEvent ev) {
		try {
			return super.dispatchTouchEvent(ev);
		} catch(IllegalArgumentException e) {
			Log.e("BaseActivity", "", e);
		} catch(IndexOutOfBoundsException e) {
			Log.e("BaseActivity", "", e);
		}
		return false;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.w("BaseActivity", "onTrimMemory this=" + this + " level=" + level);
	}

	/**
	 * Shows the given path with a description and offers to pick a folder via the document tree picker.
	 */
	public static void showFolderAccessDialog( @NonNull Activity a, @NonNull String path) {
		showFolderAccessDialog(a, path, a.getString(R.string.dialog_pick_folder_description));
	}
	/**
	 * The message is the path, styled with the theme's alert-message text appearance, then a blank
	 * line and the description; the positive button opens the system folder-tree picker.
	 */
	public static void showFolderAccessDialog( @NonNull Activity a, @NonNull String path, String pickDirDescription) {
		int resId = UiUtils.resolveContextResourceId(a, R.attr.GENERIC_alertDialogMessageAppearance);
		SpannableStringBuilder span = new SpannableStringBuilder();
		UiUtils.appendWithSpan(span, path, new TextAppearanceSpan(a, resId));
		span.append("\n\n").append(pickDirDescription);
		new AlertDialogWrapper.Builder(a)
					.setTitle(R.string.dialog_pick_folder_title)
					.setMessage(span)
					.setPositiveButton(R.string.dialog_pick_folder_title, (dialog, which) -> {
						Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE);
						intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
						intent.putExtra("android.content.extra.LOCAL_ONLY", true);

						// The picker starts from the current activity, which may differ from a; if
						// none is held, the button does nothing. Request code 20002 ties the
						// result to handleFolderPickResult.
						Activity activity = getCurrentActivity();
						if(activity != null) {
							try {
								activity.startActivityForResult(intent, 20002);
							} catch( Throwable t) {
								Log.e("BaseActivity", "", t);
							}
						}
					})
					.setNegativeButton(R.string.popup_cancel, null)
					.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The folder-pick result is handled before the superclass sees it.
		handleFolderPickResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only a successful result with request code 20002 is handled. A persistable read and write
	 * grant keeps access to the picked tree, the uri is posted on the custom filesystem-scan bus,
	 * and then a titled dialog is shown for BaseActivity instances and a toast for others. Any
	 * throwable, including one from a null data intent, is logged with the data.
	 */
	public static void handleFolderPickResult( Activity a, int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == 20002) {
			try {
				Uri uri = data.getData();
				ContentResolver resolver = a.getContentResolver();
				resolver.takePersistableUriPermission(data.getData(),
						Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				MessageBus.MessageBusHelper.getBus(a, R.id.msg_custom_fs_scan_bus_provider).
						postNow(a, 2131558467, 0, 0, uri);
				if(a instanceof BaseActivity) {
					Dialogs.showTitled(a, R.string.toast_fs_scan_scheduled);
				} else {
					Toast.makeText(a, R.string.toast_fs_scan_scheduled, 2000).show();
				}
			} catch( Throwable t) {
				Log.e("BaseActivity", "data=" + data, t);
			}
		}
	}

	/**
	 * With an external theme package set, the theme manager switches to the built-in InternalSkin,
	 * the activity restarts with the same intent, and the error shows in a toast. With none set,
	 * the failure is only logged when newContext is true; otherwise it is thrown as a
	 * SkinFailedException, wrapped unless it already is one.
	 */
	public final void handleLayoutFailure( Throwable iex, boolean newContext) {
		Log.e("BaseActivity", "", iex);
		if(!TextUtils.isEmpty(TypedPrefs.theme_pak)) {
			// reset bad external theme
			Log.e("BaseActivity", "handleLayoutFailure=>resetSkinOnFail");
			String msg = getString(R.string.theme_error, TypedPrefs.theme_pak);
			Log.e("BaseActivity", msg, iex);

			// set internal theme
			common.ThemeManager m = (common.ThemeManager) getApplication().getSystemService("__ThemeManager");

			m.initThemeAndLang(null, R.style.InternalSkin, TypedPrefs.lang, false);

			// re-create activity with the internal theme
			finish();
			startActivity(getIntent());

			final String msgF = msg;
			Toast.makeText(getApplication(), msgF, Toast.LENGTH_LONG).show();
		} else {
			if(iex instanceof SkinFailedException) {
				Log.e("BaseActivity", "handleLayoutFailure=>iex instanceof SkinFailedException");
				if(!newContext) throw (SkinFailedException) iex;
			} else {
				Log.e("BaseActivity", "handleLayoutFailure=>new SkinFailedException iex=>" + iex);
				if(!newContext) throw new SkinFailedException(iex);
			}
		}
	}
	@Override
	public void setContentView( int layoutResID) {
		// Every layout id goes through trySetContentView, so inflation failures reach
		// handleLayoutFailure; the boolean result is dropped here.
		trySetContentView(layoutResID);
	}

	/**
	 * On a RuntimeException this returns false only when handleLayoutFailure does not throw, which
	 * is the case when an external theme package is set.
	 */
	protected final boolean trySetContentView( int layoutResID) {
		try {
			super.setContentView(layoutResID);
			return true;
		} catch (RuntimeException iex) {
			handleLayoutFailure(iex, false);
		}
		return false;
	}

	/** @return true if the theme layout id differs from the one seen in onCreate */
	private boolean isSkinChanged() {
		// False while tm is null.
		return tm != null && skinVersion != tm.getLayoutId();
	}

	/**
	 * The first call fetches the preferences from the application's __SharedPrefs service, and
	 * later calls reuse that object.
	 */
	public final SharedPreferences getPrefs() {
		if(prefs == null) {
			prefs = (SharedPreferences) getApplication().getSystemService("__SharedPrefs");
		}
		return prefs;
	}
	/**
	 * The service-connected and service-started messages both resync the media controller; any
	 * other message is ignored.
	 */
	@Override public void onBusMsg( MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch(msg) {
			case R.id.msg_player_service_connected:
			case R.id.msg_player_service_started: {
				syncMediaController(this);
			}
			break;
		}
	}

	/**
	 * An unchecked wrapper for theme layout failures; KeepName keeps ProGuard from renaming the
	 * class.
	 */
	@KeepName
	public static class SkinFailedException extends RuntimeException {
		private static final long serialVersionUID = 4251356703270687028L;
		public SkinFailedException( Throwable t) { super(t); }
	}
}
