/*
 * The main list screen fixes screen orientation from preferences and applies two required style
 * attributes onto its theme. It sets its layout only if the lock-screen helper attaches to the
 * message bus, then lays content behind translucent system bars. onNewIntent with an ls extra sets
 * up the lock screen, onResume and onPause hide it when the keyguard is not locked, and onStop
 * posts on the status bus before detaching the helper. Bus messages go to the base class first and
 * then to the helper.
 */
package com.lanvobex.audioplayer;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LockScreenHelper;
import unnamed.MessageBus;
import unnamed.MilkUtils;
import unnamed.SceneLayoutInflater;
import unnamed.StateBus;
import unnamed.ThemeManager;
import unnamed.UiUtils;

/**
 * Activity that hosts a {@link LockScreenHelper} and provides a cached {@link SceneLayoutInflater}.
 */
@TargetApi(21)
public class ListActivity extends BaseActivity implements LockScreenHelper.LockScreenHost, MessageBus.BusProvider {
	@NonNull private final LockScreenHelper lockHelper = new LockScreenHelper(this);

	/**
	 * Fetched lazily in onStop and set to MessageBus.NOOP in onDestroy.
	 */
	@Nullable private MessageBus statusView;

	/**
	 * Makes registerLastStartedActivity run only once per instance, even if the window is attached
	 * again.
	 */
	private boolean appRegistered;

	@Override
	public final void applyThemeConfig( @NonNull ThemeManager themeHelper, @NonNull Resources.Theme theme) {
		super.applyThemeConfig(themeHelper, theme);
		System.nanoTime();
		TypedValue tmpValue = UiUtils.sTmpValue;
		// Both styles are applied with force false, so attributes the theme already defines are
		// kept; a missing attribute (resource id 0) throws.
		theme.resolveAttribute(R.attr.TopPoweruiStyles, tmpValue, true);
		if(tmpValue.resourceId == 0) throw new RuntimeException("bad TopPoweruiStyles attr for me=" + this);
		theme.applyStyle(tmpValue.resourceId, false);

		theme.resolveAttribute(R.attr.BasePoweruiStyles, tmpValue, true);
		if(tmpValue.resourceId == 0) throw new RuntimeException("bad BasePoweruiStyles attr for me=" + this);
		theme.applyStyle(tmpValue.resourceId, false);
	}
	@Override
	public void onCreate( Bundle savedInstanceState) {
		Window w = getWindow();
		// A value of 2 requests landscape and 1 portrait; 0 or any other value leaves the
		// orientation to the system.
		int orientation = TypedPrefs.orientation;
		if(orientation != 0) {
			if(orientation == 2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if(orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		super.onCreate(savedInstanceState);

		MessageBus mb = msgBus;
		// The layout is set only when the helper attaches; otherwise the activity has no content
		// view.
		if(lockHelper.attach(mb)) {
			setContentView(R.layout.activity_list);
			// The system bar flags are changed only when the window draws its own bar backgrounds.
			if((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)  != 0) {
				View decorView = w.getDecorView();
				int systemUiVisibility = decorView.getSystemUiVisibility();
				// A bar color with alpha below 0xff lets content lay out behind that bar; for
				// example, 0x80000000 has alpha 0x80 and sets the flag, while 0xff000000 does not.
				boolean hideBottomNavBar = (w.getNavigationBarColor() & 0xff000000) != 0xff000000;
				if(hideBottomNavBar) systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

				boolean hideTopStatusBar = (w.getStatusBarColor() & 0xff000000) != 0xff000000;
				if(hideTopStatusBar) systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

				// Only on API 26, and only when the theme's boolean attribute resolves true.
				if(Build.VERSION.SDK_INT == 26 && UiUtils.resolveBooleanAttr(this)) {
					systemUiVisibility |= 0x10/*SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR*/;
				}
				systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(systemUiVisibility);
			}
		}
	}
	@Override
	public void onNewIntent(Intent intent) {
		LockScreenHelper lh = lockHelper;
		// An intent without the ls extra goes straight to super; with it, super runs only when
		// setupLockScreen returns true.
		boolean handled = !intent.getBooleanExtra("ls", false) || lh.setupLockScreen(intent);

		if(handled) super.onNewIntent(intent);
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		MilkUtils.enableDrawDuringAnimation((ViewGroup) getWindow().getDecorView());
		if(!appRegistered) {
			appRegistered = true;
			// Registers with the BaseActivity of the common package, which is not this class's
			// superclass.
			com.lanvobex.audioplayer.common.BaseActivity.registerLastStartedActivity(this);
		}
	}
	@Override public void onStart() {
		super.onStart();
		// Also records this as the current activity, which the folder picker button launches from.
		setCurrentActivity(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		LockScreenHelper lh = lockHelper;
		// On resume the lock screen is hidden when no keyguard manager is held or the device is
		// not locked.
		if(lh.lockActive) {
			KeyguardManager km = lh.keyguardManager;
			if(km == null || !km.isKeyguardLocked()) lh.hideLockScreen();
		}
	}
	@Override public void onPause() {
		super.onPause();
		LockScreenHelper lh = lockHelper;
		if(lh.lockActive) {
			StateBus overlay = lh.overlay;
			KeyguardManager km = lh.keyguardManager;
			// On pause the lock screen stays only when the overlay exists, that state is at index
			// 1 and the keyguard is locked; if any of these fails, it is hidden.
			if(overlay == null || overlay.getStateIndex(2131558567) != 1
					|| km == null || !km.isKeyguardLocked()) {
				lh.hideLockScreen();
			}
		}
	}
	@Override
	public void onStop() {
		MessageBus sv = statusView;
		if(sv == null) {
			sv = statusView = provideBus(R.id.msg_status_view);
		}
		// The message is posted before super.onStop and before the helper detaches.
		sv.postNow(this, 2131558629, 0, 0, null);
		super.onStop();
		lockHelper.detach();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		statusView = MessageBus.NOOP;
	}
	@Override
	public void onWindowFocusChanged( boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Nullable
	@Override
	public final LockScreenHelper getLockScreen() {
		return lockHelper;
	}

	@Nullable private SceneLayoutInflater cachedInflater;
	/**
	 * Every LAYOUT_INFLATER_SERVICE request here and in getLayoutInflater shares one
	 * SceneLayoutInflater, created on first use.
	 */
	@Override
	public Object getSystemService(String name) {
		Object ret;
		if(Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
			SceneLayoutInflater inflater = cachedInflater;
			if(inflater == null) {
				inflater = cachedInflater = new SceneLayoutInflater(this);
			}
			ret = inflater;
		} else {
			ret = super.getSystemService(name);
		}
		return ret;
	}
	@Override public LayoutInflater getLayoutInflater() {
		LayoutInflater inflater = cachedInflater;
		if(inflater == null) {
			inflater = cachedInflater = new SceneLayoutInflater(this);
		}
		return inflater;
	}

	@Override public boolean onKeyDown( int keyCode, KeyEvent event) {
		boolean menu = KeyEvent.KEYCODE_MENU == keyCode;
		if(menu) {
			// The menu key posts a message on the default bus but is not consumed, so super still
			// handles it.
			MessageBus.MessageBusHelper.getDefaultBus(this).postNow(this, 2131558480, 0, 0, null);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBusMsg( MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		super.onBusMsg(bus, msg, arg1, arg2, obj);
		LockScreenHelper lh = lockHelper;
		// Base handling, which syncs the media controller, runs first; then the lock-screen helper
		// gets the same message.
		lh.onBusMsg(bus, msg, arg1, arg2, obj);
	}

	@Override public void finish() {
		super.finish();
	}
}
