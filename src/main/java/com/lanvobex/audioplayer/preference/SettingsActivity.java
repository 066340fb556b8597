/*
 * Hosts the app's settings screens in a PreferenceActivity and turns launch extras into the
 * settings fragment and pane to show. onCreate reads the "obj"/"open_path" path or the "open"
 * keyword, writes the fragment extras onto the intent, and only then calls super, which builds the
 * screen from them. Lifecycle steps are posted as events on the settings bus, the header list is
 * rebuilt with the programs header first, and onStart restarts the activity when the theme
 * changed. Results from request 2 are dispatched by pressed button. Leaving through exit or Back
 * launches StartupActivity when no live app activity existed at creation.
 */
package com.lanvobex.audioplayer.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.BaseActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.data.GenericFileProvider;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

import unnamed.UserVoiceHelper;
import unnamed.SettingsActivityHolder;
import unnamed.AppCacheDirs;
import unnamed.OrientationLock;
import unnamed.MessageBus;
import unnamed.AlertDialogWrapper;
import unnamed.ThemeManager;
import unnamed.TypedPrefsManager;

@Keep
public class SettingsActivity extends PreferenceActivity implements SettingsHelperBase.PreferenceHost, OrientationLock.OrientationLockProvider, AlertDialogWrapper.DialogHostProvider, common.BusHost {
	/**
	 * Used both as the fragment extra for every pane and as the name isValidFragment accepts.
	 */
	public static final String fragmentName = SettingsFragment.class.getName();
	/**
	 * Created in onCreate around this activity; onActivityResult reaches the activity through its
	 * settingsActivity field.
	 */
	public SettingsActivityHolder resultHandler;

	/**
	 * Theme layout id captured in onCreate; onStart compares it with ThemeManager's current value
	 * to detect a change.
	 */
	private int initialTheme;
	/**
	 * True when onCreate found no fragment requested; it hides the options menu, sets the title
	 * and makes onDestroy commit preferences.
	 */
	private boolean singlePane;
	@Nullable private ThemeManager themeSettings;
	/**
	 * Settings theme style applied in onCreate; onStart compares it with getSettingsThemeResId()
	 * to detect a change.
	 */
	private int currentTheme;
	@Nullable protected Resources appResources;
	@Nullable private AlertDialogWrapper.AlertDialogDelegate callbackHost;
	private SettingsHelperBase settingsHelper;
	/**
	 * Set in onCreate when no app activity was current or the current BaseActivity was finishing;
	 * exit and onBackPressed then launch StartupActivity.
	 */
	private boolean startupNeeded;
	Handler handler = new Handler(Looper.getMainLooper());
	@NonNull private final OrientationLock activityHelper = new OrientationLock(this);
	/**
	 * Starts as NOOP so posts before onCreate are dropped; onDestroy sets it back to NOOP.
	 */
	@NonNull protected MessageBus eventDispatcher = MessageBus.NOOP;

	/** The buses the settings rows subscribe to (bus_settings among them) are the application's. */
	@Override
	public com.lanvobex.widget.MsgBus getMsgBus(int busId) {
		return ((support.MsgBusHost)getApplication()).getMsgBus(busId);
	}

	@Override
	protected void attachBaseContext(final Context newBase) {
		super.attachBaseContext(newBase);
		// Captured here so the final getResources() override can return the application context's
		// resources; until this runs it returns null.
		appResources = newBase.getApplicationContext().getResources();
	}

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		final Application app = (Application)this.getApplication();
		eventDispatcher = MessageBus.MessageBusHelper.getBus(app, R.id.event__settings_events);

		themeSettings = ThemeManager.from(app);
		initialTheme = ThemeManager.from(app).getLayoutId();
		// The theme must be set before super.onCreate inflates any views, or the screen would use
		// the manifest theme.
		currentTheme = getSettingsThemeResId();
		this.setTheme(currentTheme);
		resultHandler = new SettingsActivityHolder(this);

		final Intent intent = this.getIntent();

		String pane = null;
		// An "obj" or "open_path" extra takes precedence over "open". Only the first path segment
		// picks the pane, so "vis/x" gives "vis". A path starting with "/" gives an empty first
		// segment and no pane. A "#key" after the pane names the option to show, not the pane.
		final String path = getPath();
		if(! TextUtils.isEmpty(path)) {
			final String[] splitted = path.split("/");
			// For example, path " vis #eq" gives segment " vis #eq", then " vis " before the '#',
			// then "vis" after trimming.
			if(splitted.length > 0 && !TextUtils.isEmpty(splitted[0])) {
				pane = splitted[0].split("#")[0].trim();
				if(TextUtils.isEmpty(pane)) {
					pane = null;
				}
			}
		} else {
			final String open = intent.getStringExtra("open");
			if(! TextUtils.isEmpty(open)) {
				if("theme".equals(open)) {
					pane = "ui_theme_opts";
				} else if ("vis".equals(open)) {
					pane = "vis";
				} else if("buy".equals(open)) {
					pane = "buy_methods";
				} else if("already_purchased".equals(open)) {
					pane = "already_purchased";
				}
			}
		}

		Activity currentActivity = BaseActivity.getCurrentActivity();
		// Any other non-null current activity, including one that is finishing but is not a
		// BaseActivity, leaves startupNeeded false.
		if(currentActivity == null || (currentActivity instanceof BaseActivity && currentActivity.isFinishing())) {
			startupNeeded = true;
		}

		// PreferenceActivity reads these extras inside super.onCreate, so they must be on the
		// intent before that call.
		if(!TextUtils.isEmpty(pane)) {
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentName);
			final Bundle bundle = new Bundle();
			bundle.putString("target", pane);
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, bundle);
		}

		// No fragment requested - show the single pane settings list
		String fragmentName = intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT);
		// When a pane was chosen above, this extra is already set, so singlePane stays false.
		if(TextUtils.isEmpty(fragmentName)) {
			singlePane = true;
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.fragmentName);
			final Bundle bundle = new Bundle();
			bundle.putString("target", "singlepane");
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, bundle);
		}

		super.onCreate(savedInstanceState);

		if(singlePane) {
			setTitle(R.string.plus_settings);
		}

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The activity itself is the event payload, so bus subscribers can reach it.
		eventDispatcher.postNow(this, R.id.ev_create, 0, 0, this);

		final View title = findViewById(android.R.id.title);
		if(title != null) {
			title.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean res = false;
		// Returning false in single-pane mode means no options menu is shown.
		if(! singlePane)  {
			MenuItem item = menu.add(0, R.id.options_details, 0, R.string.details);
			item.setIcon(R.drawable.ic_holo_info);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setEnabled(true);
			item.setVisible(true);
			res = true;
		}

		return res;
	}

	@Override
	public final Resources getResources() {
		return appResources;
	}

	@Nullable
	public final String getPath() {
		final Intent intent = this.getIntent();
		String res = intent.getStringExtra("obj");
		if(res == null) {
			res = intent.getStringExtra("open_path");
		}
		return res;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		eventDispatcher.postNow(this, R.id.ev_newIntent, 0, 0, this);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		eventDispatcher.postNow(this, R.id.ev_contentChanged, 0, 0, this);
	}

	public static int getSettingsThemeResId() {
		final int theme;
		// Preference value 1 gives Light, 2 gives SuperDark, and any other value, such as 0 or 5,
		// gives Dark.
		switch(TypedPrefs.settings_theme) {
			default: {
				theme = R.style.AppTheme_Settings_Dark;
			} break;
			case 2: {
				theme = R.style.AppTheme_Settings_SuperDark;
			} break;
			case 1: {
				theme = R.style.AppTheme_Settings_Light;
			} break;
		}
		return theme;
	}

	/** True unless the Light settings theme is selected. */
	public static boolean isProbablyADarkTheme(Context context) {
		return getSettingsThemeResId() != R.style.AppTheme_Settings_Light;
	}

	@Override
	public Bundle getArguments() {
		return this.getIntent().getExtras();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				exit();
				res = true;
			} break;
			case R.id.options_details: {
				// The activity finishes first, then msg_openBuy goes to the main UI bus with no
				// payload.
				exit();
				MessageBus.MessageBusHelper.getBus(this, R.id.bus__ui_main).postNow(this, R.id.msg_openBuy, 0, 0, null);
				res = true;
			} break;

			default: {
				res = super.onOptionsItemSelected(item);
			}
		}
		return res;
	}

	public final void exit() {
		// finish() comes before the StartupActivity launch, so a startup screen that is needed is
		// started as this one closes.
		this.finish();
		startStartupIfNeeded();
	}

	@Override
	public void startActivity(final Intent intent) {
		// A missing handler is reported in a toast instead of crashing; openUrl and openGooglePlay
		// go through this method too.
		try {
			super.startActivity(intent);
		} catch(final ActivityNotFoundException e) {
			Log.e("SettingsActivity", "", e);
			Toast.makeText(this, "Failed to open: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override public void onBuildHeaders(List<Header> target) {
		super.onBuildHeaders(target);

		final String settingsFragmentName = SettingsFragment.class.getCanonicalName();
		loadHeadersFromResource(R.xml.pref_headers, target);
		Header proHeader = null;

		// The iterator's remove is used so the list can be changed during the loop without a
		// ConcurrentModificationException.
		for(final Iterator<Header> iterator = target.iterator(); iterator.hasNext(); ) {
			final Header header = iterator.next();
			if(header.id == R.id.settings__header_programs) {
				iterator.remove();
				proHeader = header;
			}
			// Headers that carry a "target" argument but no fragment get SettingsFragment, so
			// isValidFragment accepts them.
			if(TextUtils.isEmpty(header.fragment) && header.fragmentArguments != null && header.fragmentArguments.containsKey("target")) {
				header.fragment = settingsFragmentName;
			}
		}

		// Move the programs header to the top
		if(proHeader != null) {
			target.add(0, proHeader);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Every result goes through the folder-pick handler first, whatever the request code.
		BaseActivity.handleFolderPickResult(this, requestCode, resultCode, data);

		// Request 2 results are dispatched here and do not reach super; a missing "pressed_button"
		// gives -1, which matches no case and does nothing.
		if(requestCode == 2 && data != null) {
			SettingsActivityHolder resultHandler = this.resultHandler;
			final Bundle args = data.getBundleExtra("args");
			switch(data.getIntExtra("pressed_button", -1)) {
				case 1: {
					final String msg = args.getString("msg");
					UserVoiceHelper.openSearchPortal(resultHandler.settingsActivity, msg, 1);
				} break;

				case 2: {
					SettingsActivity activity = resultHandler.settingsActivity;
					// Only store value 1 opens the store page; other values do nothing.
					switch(args.getInt("store")) {
						case 1: activity.openGooglePlay(); break;
						default: break;
					}
				} break;

				case 5: {
					resultHandler.settingsActivity.openUrl("http://audioplayer.example/buy");
				} break;

				case 4: resultHandler.settingsActivity.openGooglePlay(); break;
				case 7: {
					resultHandler.settingsActivity.openUrl("http://audioplayer.example/download/");
				} break;
				case 6: {
					final Intent intent = new Intent(resultHandler.settingsActivity, SettingsActivity.class);
					// Relaunches settings with "open" set to "already_purchased", which onCreate
					// maps to the pane of that name.
					intent.putExtra("open", "already_purchased");
					resultHandler.settingsActivity.startActivity(intent);
				} break;
				case 8: {
					SettingsActivity activity = resultHandler.settingsActivity;
					// Export and import run in HelperService; the "ui" extra is set to true on
					// both.
					final Intent intent = new Intent(activity, HelperService.class).setAction("com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS");
					intent.putExtra("ui", true);
					activity.startService(intent);
				} break;
				case 9: {
					SettingsActivity activity = resultHandler.settingsActivity;
					final Intent intent = new Intent(activity, HelperService.class).setAction("com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS");
					intent.putExtra("ui", true);
					activity.startService(intent);
				} break;
				case 10: {
					// This shares the last settings file itself.
					// The FileProvider authority is GenericFileProvider's class name.
					final File lastPath = new File(getSettingsFilePath(resultHandler.settingsActivity));
					// Turns the cache file path into a content URI, so another app can read it
					// through the read-permission flag added below.
					final Uri uri = FileProvider.getUriForFile(resultHandler.settingsActivity, GenericFileProvider.class.getName(), lastPath);

					final Intent shareIntent = new Intent(Intent.ACTION_VIEW);
					shareIntent.setDataAndType(uri, "*/*");
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					resultHandler.settingsActivity.startActivity(Intent.createChooser(shareIntent, resultHandler.settingsActivity.getString(R.string.opt_share_via)));

				} break;
				case 11: resultHandler.settingsActivity.openUrl("http://mobiroo.com/"); break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The destroy event is posted before the bus is replaced with NOOP; events posted after
		// that are dropped.
		eventDispatcher.postNow(this, R.id.ev_destroy, 0, 0, this);
		eventDispatcher = MessageBus.NOOP;
		if(singlePane) {
			// Single-pane changes are committed through the TypedPrefsManager system service as
			// the activity is destroyed.
			TypedPrefsManager prefs = (TypedPrefsManager)this.getApplication().getSystemService("TypedPrefsManager");
			prefs.commit();
		}
		if(settingsHelper != null) {
			settingsHelper.onDestroy();
		}
		BaseActivity.clearMediaController(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		eventDispatcher.postNow(this, R.id.ev_pause, 0, 0, this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// When a helper is set, it is paused before super.onStop; the stop event is posted
		// afterwards.
		if(settingsHelper != null) {
			settingsHelper.onPause();
		}
		super.onStop();

		eventDispatcher.postNow(this, R.id.ev_stop, 0, 0, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this activity with BaseActivity and syncs the media controller on each start.
		BaseActivity.setCurrentActivity(this);
		BaseActivity.setStartedActivity(this);
		BaseActivity.syncMediaController(this);
		eventDispatcher.postNow(this, R.id.ev_start, 0, 0, this);

		if(! isFinishing()) {
			int theme = getSettingsThemeResId();

			// Restart to apply a theme changed while we were away
			boolean themeChanged = themeSettings != null && initialTheme != themeSettings.getLayoutId() || currentTheme != theme;
			if(themeChanged) {
				final Intent intent = getIntent();
				// Relaunches with the same intent, which still holds the fragment extras written
				// in onCreate, and finishes this instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if(settingsHelper != null) {
				settingsHelper.onResume();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		eventDispatcher.postNow(this, R.id.ev_resume, 0, 0, this);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Volume keys go to BaseActivity first; a key it handles never reaches the default
		// handling.
		if(BaseActivity.handleVolumeKey(this, keyCode, null)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		try {
			// Any Throwable from restoring state is logged and dropped, so the activity goes on
			// without the saved state.
			super.onRestoreInstanceState(savedInstanceState);
		} catch(final Throwable e) {
			Log.e("SettingsActivity", "", e);
		}
	}

	@Override
	public void onBackPressed() {
		// StartupActivity is started before the back handling; if that handling throws, the
		// activity is finished directly.
		startStartupIfNeeded();
		try {
			super.onBackPressed();
		} catch(final Exception e) {
			Log.e("SettingsActivity", "", e);
			finish();
		}
	}

	private void startStartupIfNeeded() {
		if(startupNeeded) {
			final Intent intent = new Intent(this, StartupActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a StartupActivity already in the task, not a new
			// copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// Headers and fragments are never shown side by side, whatever the screen size.
		return false;
	}

	public final void openUrl(final String url) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch(final Exception e) {
			Log.e("SettingsActivity", "", e);
			Toast.makeText(this, "Failed to open uri: " + url, Toast.LENGTH_LONG).show();
		}
	}

	public final void openGooglePlay() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// The store URI is built from bytes supplied by Application; a failure to open it shows a
		// toast.
		intent.setData(Uri.parse(new String(Application.getStoreUrlBytes(Application.storeUrlKey))));
		try {
			startActivity(intent);
		} catch(final Exception e) {
			Log.e("SettingsActivity", "", e);
			Toast.makeText(this, "Failed to open Google Play app", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isValidFragment (final String fragmentName) {
		return SettingsFragment.class.getName().equals(fragmentName);
	}

	public static String getSettingsFilePath(final Context context) {
		// The file sits in the app cache directory; case 10 of onActivityResult opens it from
		// there.
		return new File(AppCacheDirs.getCacheDir(context), "last.poweramp-settings").getAbsolutePath(); //$NON-NLS-1$
	}

	@Override public void startPreferencePanel(String fragmentClass, Bundle args, int titleRes, CharSequence titleText, Fragment resultTo, int resultRequestCode) {
		// The title arguments are not used; only the fragment class, arguments and result target
		// are passed on.
		startWithFragment(fragmentClass, args, resultTo, resultRequestCode);
	}

	@Override
	public final OrientationLock getOrientationLock() {
		return activityHelper;
	}

	@Override
	public final AlertDialogWrapper.DialogHost getHost() {
		// The delegate is made on first use, and the same one is returned after that.
		if(callbackHost == null) {
			callbackHost = new AlertDialogWrapper.AlertDialogDelegate(this);
		}
		return callbackHost;
	}
}
