/*
 * Base activity that takes its Resources from the application's themed resources, replaces the
 * requested theme with the current skin's style, and posts each lifecycle event, activity result
 * and content change on the GUI message bus so other components can react. attachBaseContext must
 * run first: it sets themedResources, which getResources returns, and may push a reclassified
 * configuration into the application. The 1.4 width-to-height ratio used there also drives
 * onConfigurationChanged, which recreates the activity when the orientation class would change.
 * Back presses go through BackButtonHelper callbacks, and dialog-styled screens combine
 * applyDialogStyle with extras written by addParentActivityIntentInfo to match the parent's
 * navigation bar.
 */
package com.lanvobex.widget.app;

import support.AlertDialogSupport;
import support.ActivityHelper;
import support.ActivityHost;
import support.ThemeState;
import support.BackButtonHelper;
import support.BackCallback;
import support.CallbackList;
import support.DefaultPrefValues;
import support.SettingsLayoutInflater;
import support.SkinnedAppState;
import common.StyleableAttrs;
import support.ViewCache;
import support.ViewCacheHost;
import support.ActivityEventHost;
import support.MsgBusHost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.PseudoAlertDialogAPI;
import com.lanvobex.widget.base.BadSkinException;

public abstract class BasePowerWidgetActivity extends Activity implements ActivityEventHost, ActivityHost, PseudoAlertDialogAPI.AlertDialogBuilderAPIHost, MsgBusHost, ViewCacheHost, unnamed.ViewRecycler.RecyclerProvider, unnamed.AlertDialogWrapper.DialogHostProvider, unnamed.OrientationLock.OrientationLockProvider {
	public final ActivityHelper activityHelper = new ActivityHelper(this);
	public final BackButtonHelper backButtonHelper = new BackButtonHelper(this);

	@Override public ActivityHelper getActivityHelper() {
		return activityHelper;
	}
	@Override public BackButtonHelper getBackButtonHelper() {
		return backButtonHelper;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posts requestCode as arg1 and resultCode as arg2, plus an ActivityResult carrying the
		// data intent, so subscribers can match the result by its request code.
		msgBus.post(this, R.id.msg_activity_on_result, requestCode, resultCode,  new ActivityResult(this, requestCode, resultCode, data));
	}
	@Override public PseudoAlertDialogAPI.BuilderAPI getAlertDialogBuilder() {
		// A new builder is returned on every call; nothing is cached here.
		return new PseudoAlertDialog.Builder(this);
	}
	@Override public AlertDialogSupport getAlertDialogSupport() {
		if (alertDialogSupport == null) {
			alertDialogSupport = new AlertDialogSupportImpl(this);
		}
		return alertDialogSupport;
	}
	@Override public void onBackPressed() {
		BackButtonHelper helper = backButtonHelper;
		// The platform handles back when system back is preferred on API 33 and later, or when the
		// helper is disabled; the callback list is then not consulted.
		if ((BackButtonHelper.preferSystemBack && Build.VERSION.SDK_INT >= 33) || !helper.enabled) {
			super.onBackPressed();
			return;
		}
		// Newest callbacks get the first chance to handle back
		CallbackList callbacks = helper.callbacks;
		// Stops at the first callback that returns true, and null slots are skipped. If no
		// callback handles the press, it is consumed without calling super.
		for (int i = callbacks.size - 1; i >= 0; i--) {
			BackCallback callback = ((BackCallback[]) callbacks.items)[i];
			if (callback != null && callback.handleBackPressed()) {
				break;
			}
		}
		// Called whether or not a callback handled the press.
		callbacks.endIteration();
	}
	@Override public void onConfigurationChanged(Configuration newConfig) {
		float w = newConfig.screenWidthDp;
		float h = newConfig.screenHeightDp;
		// Width over height in dp; for example 1280 by 800 gives 1.6, while 800 by 600 gives about
		// 1.33.
		float newAspectRatio = w / h;
		Configuration currConfig = themedResources == null ? null : themedResources.getConfiguration();
		Configuration superConfig = getSuperResources().getConfiguration();
		// Uses the same 1.4 threshold as attachBaseContext, where a landscape window below 1.4 is
		// treated as portrait; crossing it within one orientation calls recreate so attach runs
		// again with the new ratio. Example: landscape 800 by 600 dp gives 1.33 and recreates.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && currConfig != null && currConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// currently on landscape
			if (newAspectRatio < 1.4f) { // new aspect ratio is for portrait
				recreate();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && currConfig != null && currConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// A portrait window wider than 1.4, for example 720 by 480 dp giving 1.5, also
			// recreates.
			if (newAspectRatio > 1.4f) {
				recreate();
			}
		}

		super.onConfigurationChanged(newConfig);
	}
	@Override public void onContentChanged() {
		super.onContentChanged();
		msgBus.post(this, R.id.msg_activity_on_content_changed, 0,0, this);
	}
	@Override public void onCreate(Bundle savedInstanceState) {
		// The bus is looked up before super.onCreate, so it is already in place for the create
		// post and for anything super triggers.
		msgBus = MsgBusHelper.fromContextOrThrow(getApplication(), R.id.bus_gui);

		// Exposed through getInOutSaveState so create subscribers can read the restore bundle; it
		// is null on a fresh start.
		savedState = savedInstanceState;
		super.onCreate(savedInstanceState);

		msgBus.post(this, R.id.msg_activity_on_create, 0,0, this);
	}
	@Override public void onDestroy() {
		resumed = started = false;
		msgBus.post(this, R.id.msg_activity_on_destroy, 0, 0, this);
		// From here on, posts and getMsgBus(bus_gui) use MsgBus.EMPTY instead of the application's
		// bus.
		msgBus = MsgBus.EMPTY;

		// Drops the bundle reference so it is not held past destroy.
		savedState = null;
		super.onDestroy();
	}
	@Override public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	@Override public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes before the post so subscribers calling getIntent see the new intent.
		setIntent(intent);
		msgBus.post(this, R.id.msg_activity_on_new_intent, 0,0, this);
	}
	@Override public void onPause() {
		// The flag is cleared before the post and the super call, so subscribers already read the
		// paused state; onResume sets its flag after super for the same reason in reverse.
		resumed = false;
		msgBus.post(this, R.id.msg_activity_on_pause, 0,0, this);
		super.onPause();
	}
	/**
	 * Empty and final: restore data reaches subscribers through savedState and the on_create
	 * message instead.
	 */
	@Override final public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	@Override public void onResume() {
		super.onResume();
		resumed = true;
		msgBus.post(this, R.id.msg_activity_on_resume, 0,0, this);
	}
	@Override final public void onSaveInstanceState(Bundle outState) {
		// The outgoing bundle is stored so on_save subscribers can write into it through
		// getInOutSaveState.
		savedState = outState;
		msgBus.post(this, R.id.msg_activity_on_save, 0,0, this);
	}
	@Override public void onStart() {
		super.onStart();
		started = true;
		msgBus.post(this, R.id.msg_activity_on_start, 0,0, this);
	}
	@Override public void onStop() {
		resumed = started = false;
		msgBus.post(this, R.id.msg_activity_on_stop, 0,0, this);
		super.onStop();
	}
	@Override public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override public Activity getActivityForAlertDialogSupport() {
		return this;
	}
	@Override public final Resources getResources() {
		// Returns the application's themed resources set in attachBaseContext, not the platform's;
		// getSuperResources gives the latter. It is null before attachBaseContext runs.
		return themedResources;
	}
	@Override public SharedPreferences getSharedPreferences(String name, int mode) {
		// Delegates to the application context, so the activity reads the same preferences as the
		// application.
		return getApplication().getSharedPreferences(name, mode);
	}
	@Override public Object getSystemService(String name) {
		// The layout inflater service is answered with the same lazily made SettingsLayoutInflater
		// that getLayoutInflater returns, so both routes inflate with it.
		if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (layoutInflater == null) { layoutInflater = new SettingsLayoutInflater(this); }
			return layoutInflater;
		}
		return super.getSystemService(name);
	}
	@Override public LayoutInflater getLayoutInflater() {
		if (layoutInflater == null) layoutInflater = new SettingsLayoutInflater(this);
		return layoutInflater;
	}
	@Override public ViewCache getViewCache() {
		ViewCache cache = viewCache;
		if (cache == null) {
			cache = new ViewCache();
			viewCache = cache;
		}
		return cache;
	}
	/** The recycler of the list views its screens show (ViewRecycler.RecyclerAccess), made on first use. */
	@Override public unnamed.ViewRecycler getRecycler() {
		if (recycler == null) recycler = new unnamed.ViewRecycler();
		return recycler;
	}
	/** The host of the AlertDialogWrapper dialogs it shows, made on first use; they lock the orientation while up. */
	@Override public unnamed.AlertDialogWrapper.DialogHost getHost() {
		if (dialogHost == null) dialogHost = new unnamed.AlertDialogWrapper.AlertDialogDelegate(this);
		return dialogHost;
	}
	@Override public unnamed.OrientationLock getOrientationLock() {
		return orientationLock;
	}
	public Bundle getInOutSaveState() {
		return savedState;
	}
	public boolean isActivityStarted() {
		return started;
	}
	public boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * Classifies the theme's status bar color: FALSE when red, green and blue are all at most 127
	 * (for example 0xFF202020), TRUE otherwise, and null when the attribute does not resolve. It
	 * writes into the shared TypedValue from DefaultPrefValues.
	 */
	public static Boolean isSystemUILight(Resources.Theme t) {
		TypedValue tv = DefaultPrefValues.sharedValue;
		if (t.resolveAttribute(android.R.attr.statusBarColor, tv, true)) {
			return Color.red(tv.data) <= 127 && Color.blue(tv.data) <= 127 && Color.green(tv.data) <= 127 ? Boolean.FALSE : Boolean.TRUE;
		}
		return null;
	}

	public SettingsLayoutInflater layoutInflater;
	/**
	 * Set by setTheme; while it is null, onApplyThemeResource applies no skin styles.
	 */
	public ThemeState themeManager;
	public AlertDialogSupportImpl alertDialogSupport;
	/**
	 * started holds between onStart and onStop, resumed between onResume and onPause; onStop and
	 * onDestroy clear both.
	 */
	public boolean started, resumed;
	/**
	 * Holds the onCreate bundle, then the outgoing bundle during onSaveInstanceState; null after
	 * onDestroy.
	 */
	public Bundle savedState;
	/**
	 * Returned by getResources; set in attachBaseContext and reread there when the application
	 * reports a configuration change.
	 */
	public Resources themedResources;
	public ViewCache viewCache;
	private unnamed.ViewRecycler recycler;
	private unnamed.AlertDialogWrapper.AlertDialogDelegate dialogHost;
	private final unnamed.OrientationLock orientationLock = new unnamed.OrientationLock(this);

	/**
	 * MsgBus.EMPTY until onCreate and again after onDestroy.
	 */
	public MsgBus msgBus = MsgBus.EMPTY;
	@Override public MsgBus getMsgBus(int channel) {
		// Handle BasePowerWidgetApplication and support for additional buses by default
		if (channel == R.id.bus_gui) {
			return msgBus;
		}

		// Other channels are delegated to the application, which must implement MsgBusHost or a
		// RuntimeException is thrown.
		Application app = getApplication();
		if (app instanceof MsgBusHost) {
			return ((MsgBusHost) app).getMsgBus(channel);
		} else {
			throw new RuntimeException("app=" + app);
		}
	}

	public final void applyDialogStyle(ThemeState tm, String suffix, Resources.Theme t) {
		// Index 0 is the forced dialog style, 1 the base styles, and 4 and 3 the light and dark
		// navigation overrides used at the end; a missing 0 or 1 throws BadSkinException.
		TypedArray ar = t.obtainStyledAttributes(StyleableAttrs.ATTRS_DIALOG);
		int dialogId = ar.getResourceId(0, 0);
		int basePoweruiStyles = ar.getResourceId(1, 0);
		int opSrcLight = ar.getResourceId(4, 0);
		int opSrcDark = ar.getResourceId(3, 0);
		ar.recycle();

		if (dialogId == 0) {
			throw new BadSkinException("bad DialogForcedStyle for me=" + this);
		}
		if (basePoweruiStyles == 0) {
			throw new BadSkinException("bad BasePoweruiStyles for me=" + this);
		} else {
			// Applied without force, so it fills only attributes the theme does not already
			// define.
			t.applyStyle(basePoweruiStyles, false);
		}

		// Dialog theme is looked up via the "dialog_<ActivitySimpleName><suffix>" attribute
		String className;
		try {
			// Any failure, such as an intent without a component, is logged, and the runtime class
			// name is used instead.
			className = getIntent().getComponent().getClassName();
		} catch (Throwable e) {
			Log.e("ThemeManager", "", e);
			className = null;
		}
		if (TUtils.isEmpty(className)) {
			className = getClass().getName();
		}
		// Example: component a.b.PlayerActivity with suffix "Wide" yields the attribute
		// dialog_PlayerActivityWide; a null suffix adds nothing.
		String attrName = "dialog_" + className.substring(className.lastIndexOf('.') + 1) + (suffix != null ? suffix : "");
		// The attribute id is looked up in the themed resources under the theme manager's package
		// and resolved against getTheme(), not t; each miss is logged and leaves themeId at 0.
		int attrId = getResources().getIdentifier(attrName, "attr", tm.context.getPackageName());
		int themeId = 0;
		if (attrId == 0) {
			Log.e("ThemeManager", "getDialogTheme no dialog attr=" + attrName + " for activity=" + this);
		} else {
			TypedValue tv = DefaultPrefValues.sharedValue;
			if (getTheme().resolveAttribute(attrId, tv, true)) {
				themeId = tv.resourceId;
				if (themeId == 0) {
					Log.e("ThemeManager", "getDialogTheme style=0 for attr=" + attrName + " for activity=" + this);
				}
			} else {
				Log.e("ThemeManager", "getDialogTheme can't resolve attr=" + attrName + " for activity=" + this);
			}
		}

		if (themeId == 0) {
			throw new BadSkinException("bad dialogThemeId for me=" + this + " suffix=" + suffix);
		} else {
			t.applyStyle(themeId, false);
		}
		// The forced dialog style is applied last, so its values override both earlier styles.
		t.applyStyle(dialogId, true);

		Intent intent = getIntent();
		if (Build.VERSION.SDK_INT < 35) {
			// Match the parent activity's navigation bar
			if (intent.hasExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_COLOR")) {
				try {
					getWindow().setNavigationBarColor(intent.getIntExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_COLOR", 0));
					if (Build.VERSION.SDK_INT >= 28) {
						getWindow().setNavigationBarDividerColor(intent.getIntExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_DIVIDER_COLOR", 0));
					}
				} catch (Throwable e) {
					Log.e("BasePowerWidgetActivity", "", e);
				}
			} else if (opSrcLight != 0 && opSrcDark != 0 && intent.hasExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT")) {
				boolean destLight = intent.getBooleanExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT", false);
				Boolean isSystemUILight = isSystemUILight(t);
				if (isSystemUILight != null) {
					if (isSystemUILight != destLight) {
						t.applyStyle(isSystemUILight ? opSrcDark : opSrcLight, true);
					}
				}
			}
		}
	}
	/**
	 * Any RuntimeException from inflation or window setup goes to handleThemeFailure and false is
	 * returned, so callers must check the result before using views.
	 */
	public final boolean setContentViewSafely(int layoutResID) {
		try {
			super.setContentView(layoutResID);
			Window window = getWindow();
			if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0) {
				View decorView = window.getDecorView();
				int flags = decorView.getSystemUiVisibility();
				if (Build.VERSION.SDK_INT < 35) {
					// Lay out behind translucent system bars
					if ((window.getNavigationBarColor() & 0xFF000000) != 0xFF000000) flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					if ((window.getStatusBarColor() & 0xFF000000) != 0xFF000000) flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				}
				// Only on API 26 is the light navigation flag taken from the
				// windowLightNavigationBar attribute.
				if (Build.VERSION.SDK_INT == 26 && AUtils.resolveBooleanFromAttr(this, R.attr.windowLightNavigationBar)) {
					flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
				}
				// LAYOUT_STABLE is added whenever the window draws system bar backgrounds, at any
				// API level.
				flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(flags);
			}
		} catch (RuntimeException e) {
			handleThemeFailure(e, this);
			return false;
		}
		return true;
	}

	//// S K I N
	public abstract void applySkinTheme(ThemeState tm, Resources.Theme t);

	public final void applyBaseThemeStyles(Resources.Theme t) {
		// On API 31 and later, a display with a positive top-left corner radius gets
		// OptionRoundedScreenCorners, forced and applied first, so the non-forced styles below
		// cannot override it.
		if (Build.VERSION.SDK_INT >= 31) {
			Display d = getDisplay();
			if (d != null) {
				RoundedCorner rc = d.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
				if (rc != null && rc.getRadius() > 0) {// Rounded corners
					int resId = AUtils.resolveAttrResourceIdFromTheme(t, R.attr.OptionRoundedScreenCorners);
					if (resId != 0) t.applyStyle(resId, true);
				}
			}
		}
		TypedValue tv = DefaultPrefValues.sharedValue;
		if (!t.resolveAttribute(R.attr.TopPoweruiStyles, tv, true) || tv.resourceId == 0) throw new BadSkinException("bad TopPoweruiStyles attr for me=" + this);
		// Top styles go on before base styles, both without force, so where both define an
		// attribute the top value wins; each one is required.
		t.applyStyle(tv.resourceId, false);

		if (!t.resolveAttribute(R.attr.BasePoweruiStyles, tv, true) || tv.resourceId == 0) throw new BadSkinException("bad BasePoweruiStyles attr for me=" + this);
		t.applyStyle(tv.resourceId, false);
	}

	@Override public final void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// Replaces the default theme handling; before setTheme assigns themeManager, nothing is
		// applied.
		ThemeState tm = themeManager;
		if (tm != null) {
			applySkinTheme(tm, theme);
		}
	}

	public final void handleThemeFailure(Throwable t, BasePowerWidgetActivity a) {
		// The theme manager is found as an application system service named __ThemeManager;
		// without one, the process is killed.
		ThemeState tm = (ThemeState) getApplication().getSystemService("__ThemeManager");
		if (tm != null) tm.handleThemeFailure(t, a);
		else {
			Log.e("BasePowerWidgetActivity", "Killing process due to critical resource failure !themeManager");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	@Override public final void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);

		Context c = newBase.getApplicationContext();
		// The application is either the application context itself or found through
		// AUtils.findContextOfClass, and must be a BasePowerWidgetApplication.
		BasePowerWidgetApplication app = (BasePowerWidgetApplication) (c instanceof BasePowerWidgetApplication ? c : AUtils.findContextOfClass(c, BasePowerWidgetApplication.class));

		// Set first so getResources is usable for the rest of attach.
		themedResources = app.getThemedResources();

		if (Build.VERSION.SDK_INT >= 24) {
			Configuration currConfig = themedResources.getConfiguration();
			Configuration baseConfig = getSuperResources().getConfiguration();
			// Overzoomed landscape is treated as portrait
			if (baseConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && (float)baseConfig.screenWidthDp / baseConfig.screenHeightDp < 1.4f) {
				// Example: landscape 900 by 700 dp gives about 1.29, so baseConfig is marked
				// portrait before the application sees it.
				baseConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
			}

			if (Build.VERSION.SDK_INT >= 30) {
				app.updateConfiguration(currConfig);
			}
			// A result of 2 always triggers a change; 0 triggers one only when baseConfig is a
			// different object whose orientation or dp size differs from the themed configuration.
			// After a change themedResources is reread; otherwise API 30 and later just apply
			// baseConfig.
			int r = app.adjustConfiguration(newBase, baseConfig, true);
			if (r == 2 || (r == 0 && baseConfig != currConfig && (baseConfig.orientation != currConfig.orientation || baseConfig.screenWidthDp != currConfig.screenWidthDp || baseConfig.screenHeightDp != currConfig.screenHeightDp))) {
				app.onConfigurationChanged(baseConfig);
				themedResources = app.getThemedResources();
			} else if (Build.VERSION.SDK_INT >= 30) {
				app.applyConfiguration(baseConfig);
			}
		}
	}
	// This method is important to be final
	@Override public final void setTheme(int resId) {
		try {
			// themeManager is assigned inside this expression, before super.setTheme, so
			// onApplyThemeResource sees it while the platform applies the theme. The requested
			// resId is ignored in favor of the skin's styleRes.
			SkinInfo skinInfo = ((SkinnedAppState) (themeManager = ThemeState.get(getApplication()))).skinInfo;

			int id = skinInfo != null ? skinInfo.styleRes : 0;
			if (id == 0) {
				// After reporting, the process is killed even if the failure handler returns.
				handleThemeFailure(new RuntimeException("bad SKIN themeId for me=" + this), this);
				Log.e("BasePowerWidgetActivity", "Killing process due to critical resource failure");
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			super.setTheme(id);
		} catch (Throwable t) {
			Log.e("BasePowerWidgetActivity", "Skin failure", t);
			handleThemeFailure(t, this);
			return;
		}
	}
	@Override public void startActivity(Intent intent) {
		// When a permission check is needed, data URIs that are not http or https go to
		// ActivityPermissionHelper and are not started; web URIs and intents that need no check
		// start normally.
		if (ActivityPermissionHelper.needsPermissionCheck(this, intent)) {
			Uri data = intent.getData();
			String scheme = data.getScheme();
			if (!"http".equals(scheme) && !"https".equals(scheme)) {
				ActivityPermissionHelper.handleIntent(this, data, 0);
				return;
			}
		}
			super.startActivity(intent);
	}

	/**
	 * Call on the parent before starting a child: below API 35 it records the parent's navigation
	 * bar color, plus the divider color on API 28 and later, for applyDialogStyle to read. If
	 * reading the window throws, it records only whether the parent's status bar is light.
	 */
	public static void addParentActivityIntentInfo(Activity parent, Intent intent) {
		if (Build.VERSION.SDK_INT < 35) {
			try {
				intent.putExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_COLOR", parent.getWindow().getNavigationBarColor());
				if (Build.VERSION.SDK_INT >= 28) {
					intent.putExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_DIVIDER_COLOR", parent.getWindow().getNavigationBarDividerColor());
				}
			} catch (Throwable e) {
				Boolean parISL = isSystemUILight(parent.getTheme());
				if (parISL != null) {
					intent.putExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT", parISL.booleanValue());
				}
			}
		}
	}
	/**
	 * Platform resources, bypassing the final getResources override; used for the device's real
	 * configuration.
	 */
	public Resources getSuperResources() {
		return super.getResources();
	}
}
