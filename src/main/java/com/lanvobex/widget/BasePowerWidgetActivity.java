/*
 * Base activity that swaps in application-wide resources and theme, and reports each lifecycle
 * step on the app message bus. attachBaseContext picks the Resources that getResources returns.
 * setTheme replaces the requested theme with the ThemeManager's theme id and stores the manager in
 * tm, after which onApplyThemeResource copies the manager's theme and resources over. onCreate
 * fetches the app bus before any lifecycle message is posted, and onDestroy swaps it back to the
 * no-op bus. It also creates on first use and hands out helpers: a scene layout inflater, a dialog
 * delegate and a view recycler, alongside a fixed orientation lock and back-button helper.
 */
package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AlertDialogWrapper;
import unnamed.MessageBus;
import unnamed.OrientationLock;
import unnamed.SceneLayoutInflater;
import unnamed.ThemeManager;
import unnamed.UiUtils;
import unnamed.ViewRecycler;

/**
 * Note: no usage of actionBar here!
 */
public abstract class BasePowerWidgetActivity extends Activity implements BackButtonHelper.BackButtonHost,
		OrientationLock.OrientationLockProvider, MessageBus.BusProvider, AlertDialogWrapper.DialogHostProvider,
		ViewRecycler.RecyclerProvider {

	/**
	 * Set true in onStart and cleared in onStop and onDestroy; read through isStarted.
	 */
	protected boolean started;
	/**
	 * True only between onResume and the next onPause, onStop or onDestroy.
	 */
	protected boolean resumed;

	/**
	 * Returned by getResources; set in attachBaseContext and replaced in applyThemeConfig.
	 */
	@Nullable protected Resources appResources;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		Context app = newBase.getApplicationContext();
		// If the application context is not a BasePowerWidgetApplication, the Application is
		// looked up through the context chain; another application gives its own resources.
		if (!(app instanceof BasePowerWidgetApplication)) {
			app = UiUtils.findContextOfType(app, Application.class);
		}
		appResources = app instanceof BasePowerWidgetApplication ? ((BasePowerWidgetApplication)app).getAppResources() : app.getResources();
	}

	/**
	 * Same as applyDialogThemeWithSuffix with no suffix, so the attr name is built from the class
	 * name alone.
	 */
	public final void applyDialogTheme(@NonNull ThemeManager tm, @NonNull final Resources.Theme appearance) {
		applyDialogThemeWithSuffix(tm, null, appearance);
	}
	/**
	 * Layers three styles onto the given theme: the second DialogStyle entry without forcing, then
	 * the per-activity dialog style found by attr name without forcing, then the first DialogStyle
	 * entry forced last so its values override both.
	 */
	protected final void applyDialogThemeWithSuffix(@NonNull final ThemeManager tm, @Nullable final String suffix, @NonNull final Resources.Theme appearance) {
		TypedArray a = appearance.obtainStyledAttributes(R.styleable.DialogStyle);
		// Both ids are read before recycle, since a recycled TypedArray can no longer be read.
		int adId = a.getResourceId(0, 0);
		int ssId = a.getResourceId(1, 0);
		a.recycle();
		// Throws if the appearance theme gives no id for the first DialogStyle entry.
		if (adId == 0) {
			throw new RuntimeException("bad DialogForcedStyle for me=" + this);
		}
		appearance.applyStyle(ssId, false);

		// The name comes from the concrete subclass name plus the optional suffix, so each
		// activity needs its own attr in the application package.
		final String style = ThemeManager.buildThemeName(getClass().getName(), suffix, true);
		final int dialogAttr = getResources().getIdentifier(style, "attr", tm.app.getPackageName());
		int dialogStyle;
		if (dialogAttr == 0) {
			Log.e("ThemeManager", "getDialogTheme no dialog attr=" + style + " for activity=" + this);
			dialogStyle = 0;
		} else {
			// Reuses the shared UiUtils scratch value instead of allocating one.
			TypedValue value = UiUtils.sTmpValue;
			// With resolveRefs true, references are followed so resourceId holds the final style
			// id.
			if (getTheme().resolveAttribute(dialogAttr, value, true)) {
				dialogStyle = value.resourceId;
				if (dialogStyle == 0) {
					Log.e("ThemeManager", "getDialogTheme style=0 for attr=" + style + " for activity=" + this);
					dialogStyle = 0;
				}
			} else {
				Log.e("ThemeManager", "getDialogTheme can't resolve attr=" + style + " for activity=" + this);
				dialogStyle = 0;
			}
		}
		// Each failure path above logs and leaves 0, so any of them ends in this exception.
		if (dialogStyle == 0) {
			throw new RuntimeException("bad dialogThemeId for me=" + this + " suffix=" + suffix);
		}
		appearance.applyStyle(dialogStyle, false);
		appearance.applyStyle(adId, true);
	}

	@Override
	public void setTheme(int resid) {
		// The requested resid is ignored; tm is set before super.setTheme so onApplyThemeResource,
		// which does nothing while tm is null, can use it.
		tm = ThemeManager.from(getApplication());
		int themeId = tm.getThemeId();
		if (themeId == 0) {
			throw new RuntimeException("bad themeId for me=" + this);
		}
		super.setTheme(themeId);
	}

	/**
	 * Does not call super, so no style from resid is applied; instead the theme contents are
	 * replaced from tm.
	 */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        if (tm != null) {
            applyThemeConfig(tm, UiUtils.assertNonNull(theme));
        }
    }

	/**
	 * Replaces both the resources and the whole theme contents with those held by the
	 * ThemeManager.
	 */
	public void applyThemeConfig(@NonNull ThemeManager tm, @NonNull Resources.Theme theme) {
        appResources = tm.getResources();
		theme.setTo(tm.getTheme2());
	}

	@Override
	public Resources getResources() {
		// App-level resources instead of the activity's own; null until attachBaseContext has run.
		return appResources;
	}

	/** Theme manager, set in {@link #setTheme(int)} */
	@Nullable public ThemeManager tm;

	/** Saved from onCreate(), then from onSaveInstanceState() */
	public Bundle savedState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate, so messages posted from here on, including ones from
		// setContentView in subclasses, reach the app bus instead of the NOOP bus.
		msgBus = MessageBus.MessageBusHelper.getBus(getApplication(), R.id.bus_app);
		savedState = savedInstanceState;

		super.onCreate(savedState);

		msgBus.postNow(this, 2131558786, 0, 0, this); // activity created
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent before listeners handle the message.
		setIntent(intent);
		msgBus.postNow(this, 2131558788, 0, 0, this); // new intent
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		msgBus.postNow(this, 2131558787, 0, 0, this); // content changed
	}

	@Override
	protected void onDestroy() {
		// Flags are cleared before posting, so listeners asking isStarted or isActivityResumed
		// already see false.
		resumed = false;
		started = false;

		// Posted while msgBus is still the app bus; after the swap to NOOP, later posts from this
		// activity go nowhere.
		msgBus.postNow(this, 2131558793, 0, 0, this); // activity destroyed

		msgBus = MessageBus.NOOP;
		savedState = null;

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
        // Set after super.onStart and before posting, so listeners already see true.
        started = true;

		msgBus.postNow(this, 2131558789, 0, 0, this); // activity started
	}

	@Override
	protected void onResume() {
		super.onResume();
        resumed = true;

		msgBus.postNow(this, 2131558790, 0, 0, this); // activity resumed
	}

	@Override
	protected void onPause() {
		// Cleared before posting and before super.onPause, the reverse of onResume's order.
		resumed = false;
		
        msgBus.postNow(this, 2131558791, 0, 0, this); // activity paused

		super.onPause();
	}

	@Override
	protected void onStop() {
		resumed = false;
        started = false;

        msgBus.postNow(this, 2131558792, 0, 0, this); // activity stopped

		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// outState becomes savedState so listeners of the save message can write into it.
		savedState = outState;
		msgBus.postNow(this, 2131558794, 0, 0, this); // state save
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Nullable private SceneLayoutInflater layoutInflater;

	@Override
	public Object getSystemService(String name) {
		// This and getLayoutInflater share one SceneLayoutInflater made on first request, so
		// inflation by either route uses it.
		if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (layoutInflater == null) {
				layoutInflater = new SceneLayoutInflater(this);
			}
			return layoutInflater;
		}
		return super.getSystemService(name);
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		if (layoutInflater == null) {
			layoutInflater = new SceneLayoutInflater(this);
		}
		return layoutInflater;
	}

	public final boolean isActivityResumed() {
		return resumed;
	}

	public final boolean isStarted() {
		return started;
	}

	private final @NonNull OrientationLock busHelper = new OrientationLock(this);

	@Override @NonNull public final OrientationLock getOrientationLock() {
		return busHelper;
	}

	@Nullable private AlertDialogWrapper.AlertDialogDelegate menuHelper;

	@Override
	public final @Nullable AlertDialogWrapper.DialogHost getHost() {
		// The delegate is created on first request and kept for the activity's life.
		if (menuHelper == null) {
			menuHelper = new AlertDialogWrapper.AlertDialogDelegate(this);
		}
		return menuHelper;
	}
	
	@Nullable private ViewRecycler settings;

	@Override
	public final @NonNull ViewRecycler getRecycler() {
		if (settings == null) {
			settings = new ViewRecycler();
		}
		return settings;
	}

	protected final @NonNull BackButtonHelper backButtonHelper = new BackButtonHelper();

	@Override
	public final @NonNull BackButtonHelper getHelper() {
		return backButtonHelper;
	}

	@Override
	public void onBackPressed() {
		// The helper sees the back press first; the default behaviour runs only when it returns
		// false.
		if(!backButtonHelper.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Starts as NOOP, so posting before onCreate or after onDestroy does nothing.
	 */
	public @NonNull MessageBus msgBus = MessageBus.NOOP;

	@Override
	public final @NonNull MessageBus provideBus(int busId) {
		// The app bus id maps to this activity's own bus; any other id goes to the application,
		// which must be a BusProvider or this throws.
		if (busId == R.id.bus_app) {
			return msgBus;
		}
		android.app.Application app = getApplication();
		if (app instanceof MessageBus.BusProvider) {
			return ((MessageBus.BusProvider)app).provideBus(busId);
		}
		throw new RuntimeException("app=" + app);
	}
}
