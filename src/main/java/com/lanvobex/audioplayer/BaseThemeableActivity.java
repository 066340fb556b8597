/*
 * Base activity for the player's themed screens. In onCreate it applies user prefs for
 * orientation, window flags, locale and bar layout, and in onResume it restarts itself when the
 * application's theme generation has changed. Subclasses call applyBackground and then
 * createDivTableLayout to build the top bar, either in the action bar's custom view or in the
 * decor frame; applyBackground recycles the styled attributes that onCreate obtains. Optional
 * helpers drive a scan progress panel from broadcasts, a dimmed overlay window with balloons,
 * cocktail sub-window mode, and equalizer toggles that feed the frequency scroller. The static
 * counter tracks how many instances are between onResume and onPause.
 */
package com.lanvobex.audioplayer;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvobex.audioplayer.cocktail.CocktailHelper;
import com.lanvobex.audioplayer.dialogs.EqPresetActivity;
import com.lanvobex.audioplayer.dialogs.FailedLibActivity;
import com.lanvobex.audioplayer.equalizer.Equalizer;
import com.lanvobex.audioplayer.equalizer.EqualizerBand;
import com.lanvobex.audioplayer.gui.menu.MenuHost;
import com.lanvobex.audioplayer.gui.menu.OptionsMenu;
import com.lanvobex.audioplayer.gui.widget.DivTableLayout;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.processing.ProcessingState;
import com.lanvobex.audioplayer.processing.VolumeKeyHandler;
import com.lanvobex.audioplayer.processing.balance.BalanceFilter;
import com.lanvobex.audioplayer.scanner.MediaScanner;
import com.lanvobex.audioplayer.scanner.TagScanner;
import com.lanvobex.audioplayer.widget.FrequencyResponseScroller;
import com.lanvobex.audioplayer.widget.MessageHelper;
import com.lanvobex.audioplayer.widget.ToggleButton;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailSubWindow;

import java.lang.reflect.Method;

public abstract class BaseThemeableActivity extends BaseActivity implements View.OnClickListener, MenuHost.MenuCallback {
	/**
	 * Keep track of resumed activities.
	 */
	static volatile int sResumedCount = 0;

	/**
	 * Index order matters: 0 gives mActionBarHeight, 3 and 4 give the light and dark logo
	 * resources, and applyBackground reads 2 or 1 as background drawables.
	 */
	private static final int[] ATTRS = {android.R.attr.actionBarSize, R.attr.ab_logo_l, R.attr.ab_logo_d, R.attr.skin_logo_l, R.attr.skin_logo_d};

	/**
	 * Theme generation taken at creation; isThemeChanged compares it with the application's
	 * current generation.
	 */
	private int mLaunchGeneration;

	/**
	 * Id last passed to super.setTheme; setTheme compares the application's id with this to skip
	 * repeated applies.
	 */
	private int mThemeId;

	/**
	 * Logo image found by setupThemeImage; fadeThemeImage and mHideTask change its alpha, and the
	 * logo is left untouched while this is null.
	 */
	private ImageView mThemeImage;

	/**
	 * Panel found or inflated by showScanPanel, and null until then, which setScanProgress and
	 * hideScanPanel check.
	 */
	private View mLoadingView;

	/**
	 * Non-null means registered; created once by registerScanReceiver and unregistered and cleared
	 * in onDestroy.
	 */
	private BaseThemeableActivity.ScanReceiver mScanReceiver;
	private LocalBroadcastManager mLocalBroadcast;

	/**
	 * Registered on the local broadcast manager in onCreate; any CLOSE_ALL local broadcast
	 * finishes this activity.
	 */
	private BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	protected int mActionBarHeight;
	protected SharedPreferences mPrefs;
	protected FrameLayout mOverlay;
	protected ViewGroup mOverlayContainer;
	/**
	 * 0 for widths of 610 dp or more, 1 for 533 to 609 dp, 2 for narrower; it picks the logo,
	 * forces menu items into overflow, and stretches the info table.
	 */
	protected int mScreenSizeClass;
	/**
	 * Panel that createOverlayPanel adds to the content view, not to the overlay window;
	 * hideOverlay removes and clears it.
	 */
	protected LinearLayout mOverlayPanel;
	private View mDecorView;
	protected PlayerClient mPlayer;
	/**
	 * Reused buffer that fillBandGains fills with visible band gains and applyEqualizerState hands
	 * to the scroller.
	 */
	protected float[] mBandGains;
	protected FrequencyResponseScroller mFreqScroller;
	protected ToggleButton mEqToggle;
	protected ToggleButton mVirtToggle;
	protected ViewGroup mCocktailRoot;
	protected boolean mCocktailMode;

	protected boolean mActionBarMode;
	/**
	 * Set true only after setupActionBar has moved the bar container to bottom gravity.
	 */
	protected boolean mActionBarAtBottom;
	/**
	 * Pointer width in pixels, set when the overlay frame is first made: at density 2, (int)(13 *
	 * 2 + 0.5) = 26.
	 */
	private int mShadowSizePx;
	/**
	 * Reflective handle for the action bar's setShowHideAnimationEnabled, looked up once by
	 * showBars and then reused.
	 */
	private Method mShowHideMethod;
	private PopupMenu mPopupMenu;

	/**
	 * True between wm.addView in showOverlay and wm.removeView in hideOverlay, so the overlay
	 * window is never added twice.
	 */
	protected boolean mOverlayShown;
	protected boolean mPaused;
	/**
	 * Repeat count of the latest key down; onKeyUp toggles the menu only when it is 0, and resets
	 * it on every key up.
	 */
	private int mRepeatCount;

	/**
	 * Obtained in onCreate and recycled and nulled in applyBackground, so it can only be read
	 * before that call.
	 */
	private TypedArray mStyledAttrs;

	private int mLightLogoRes;
	private int mDarkLogoRes;

	/**
	 * Read by onCreate when it picks window features, so a subclass must set it before calling
	 * super.onCreate.
	 */
	protected boolean mWindowFlag;

	/**
	 * Created only in the custom menu cases in onCreate; null means the platform options menu or
	 * the popup menu is used.
	 */
	private MenuHost mOptionsMenu;

	/**
	 * Posted by onStart to dim the logo one second after the screen starts; every fadeThemeImage
	 * call cancels it.
	 */
	private Runnable mHideTask = new Runnable() {
		@Override
		public final void run() {
			fadeThemeImage(true);
		}
	};

	/**
	 * All lookups here, including res in onCreate, go through the application context's Resources
	 * rather than the activity's own.
	 */
	@Override
	public Resources getResources() {
		return this.getApplicationContext().getResources();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters below: window flags and requestWindowFeature calls must precede any
		// setContentView, and super.onCreate runs in between.
		final Application app = (Application) this.getApplication();		

		// Before API 11, an instance restored from saved state first forces a garbage collection
		// and finalization.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if(savedInstanceState != null) {
				System.gc();
				System.runFinalization();
			}
		}

		// Captured before anything else, so onResume can detect a theme switch made while this
		// activity lives.
		mLaunchGeneration = app.getThemeGeneration();

		// 2 forces landscape and 1 forces portrait; any other value keeps the default orientation.
		switch(TypedPrefs.orientation) {
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}

		final Window window = this.getWindow();

		// Pixel format modes 1 and 5 ask for a 32-bit RGBA window; other modes keep the default
		// format.
		if(Application.pixelFormatMode == 1 || Application.pixelFormatMode == 5) {
			window.setFormat(PixelFormat.RGBA_8888);
		}
		if(TypedPrefs.keep_screen_on) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if(TypedPrefs.hide_status_bar) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// On API 21 and up, without the action bar pref, the window stops drawing system bar
		// backgrounds.
		if(Build.VERSION.SDK_INT >= 21 && !TypedPrefs.action_bar) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		// The locale is applied only when an override string is set.
		if(!"".equals(app.getLocaleOverride())) {
			app.applyLocale();
		}

		final Resources res = this.getResources();

		// The manager is fetched before super.onCreate, and the close receiver is registered right
		// after it.
		mLocalBroadcast = LocalBroadcastManager.getInstance(this);
		super.onCreate(savedInstanceState);
		mLocalBroadcast.registerReceiver(mCloseReceiver, new IntentFilter("com.lanvobex.audioplayer.action.CLOSE_ALL"));

		// finish() does not stop this method, so the rest of the setup still runs on an exit
		// request.
		if(com.lanvobex.audioplayer.Application.exitRequested) {
			com.lanvobex.audioplayer.Application.smam(getApplicationContext());

			finish();
		}

		// Hardware volume keys adjust the music stream while this screen has focus.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Width in dp comes from the configuration on API 13 and up, else from pixels over
		// density; for example 1080 px at density 3 is 360 dp, which is below 533, so class 2.
		float dpWidth;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			dpWidth = res.getConfiguration().screenWidthDp;
		} else {
			DisplayMetrics metrics = res.getDisplayMetrics();
			dpWidth = metrics.widthPixels / Application.density;
		}

		if(dpWidth < 533) {
			mScreenSizeClass = 2;
		} else if(dpWidth < 610) {
			mScreenSizeClass = 1;
		} else {
			mScreenSizeClass = 0;
		}

		// Kept open until applyBackground; indices follow ATTRS.
		mStyledAttrs = this.obtainStyledAttributes(ATTRS);
		mLightLogoRes = mStyledAttrs.getResourceId(3, 0);
		mDarkLogoRes = mStyledAttrs.getResourceId(4, 0);

		// Three layouts: with mWindowFlag and the bottom-bar pref on API 18 and up, no title
		// (abAtBottom follows action_bar); on API 11 and up with action_bar, a real action bar
		// whose height comes from ATTRS[0]; otherwise no title.
		boolean abAtBottom = false;
		if(mWindowFlag && TypedPrefs.ab_at_bottom && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			abAtBottom = TypedPrefs.action_bar;
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && TypedPrefs.action_bar) {
			mActionBarMode = true;
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			mActionBarHeight = mStyledAttrs.getDimensionPixelSize(0, 0);

			// From API 14 up to API 17, the bottom-bar pref turns on action bar overlay, and
			// abAtBottom stays false.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && TypedPrefs.ab_at_bottom && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
				abAtBottom = false;
			}
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// pre-HC or HC devices with modern theme
		if(!abAtBottom && ((TypedPrefs.pa_menu && !mActionBarMode) || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Application.forceCustomMenu && !mActionBarMode))) {
			// Made only when the bar is not at the bottom and one holds: pa_menu without action
			// bar mode, API below 11, or forceCustomMenu without action bar mode.
			mOptionsMenu = new OptionsMenu(this, this);
		}
	}

	/**
	 * On a cocktail device the first launch restarts this screen as the class named with a
	 * "_Cocktail" suffix and returns true, so the caller should stop its setup. Otherwise it
	 * attaches the cocktail sub-window and finds the scroller and toggles in cocktail_root.
	 */
	protected final boolean initCocktail(int cocktailId) {
		boolean redirected = false;
		if(CocktailHelper.isCocktailDevice()) {
			mCocktailMode = true;
			Intent intent = getIntent();
			// The extra stops a redirect loop, because the "_Cocktail" instance gets it as true
			// and falls through.
			if(!intent.getBooleanExtra("internal_redirected", false)) {
				intent.putExtra("internal_redirected", true);
				intent.setComponent(new ComponentName(this, getClass().getName() + "_Cocktail"));
				startActivity(intent);
				finish();
				redirected = true;
			}
		}

		if(!redirected) {
			if(mCocktailMode) {
				// Any Throwable, including linkage errors, turns cocktail mode off for this
				// instance and disables it through CocktailHelper.
				try {
					SlookCocktailSubWindow.ll1l(this, cocktailId);
					mCocktailRoot = (ViewGroup) findViewById(R.id.cocktail_root);
					// If cocktail_root is missing, mCocktailRoot is null and this call throws into
					// the catch below.
					mFreqScroller = (FrequencyResponseScroller) mCocktailRoot.findViewById(R.id.freq_response_scroller);
					if(mFreqScroller != null) {
						mFreqScroller.setShowInfo(false);
						mFreqScroller.setOnClickListener(this);
					}
					mEqToggle = (ToggleButton) mCocktailRoot.findViewById(R.id.eq_toggle);
					mVirtToggle = (ToggleButton) mCocktailRoot.findViewById(R.id.virt_toggle);
				} catch (Throwable ex) {
					Log.e("BaseThemeableActivity", String.valueOf(ex.getMessage()));
					mCocktailMode = false;
					CocktailHelper.disable();
				}
			}
		}
		return redirected;
	}

	/**
	 * Calling again does nothing while mScanReceiver exists. If a scan is already running, the
	 * panel shows at once, because its start broadcast was sent before registration.
	 */
	protected final void registerScanReceiver() {
		if(mScanReceiver == null) {
			mScanReceiver = new ScanReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_PROGRESS");
			filter.addAction("com.lanvobex.audioplayer.ACTION_DIRS_SCAN_STARTED");
			filter.addAction("com.lanvobex.audioplayer.ACTION_DIRS_SCAN_FINISHED");
			filter.addAction("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_STARTED");
			filter.addAction("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_FINISHED");
			filter.addAction("com.lanvobex.audioplayer.ACTION_FAST_TAGS_SCAN_FINISHED");
			registerReceiver(mScanReceiver, filter);
			// A directory scan gives the indeterminate panel; a tag scan gives the determinate bar
			// with its current progress.
			if(TagScanner.isScanning() || MediaScanner.isScanningDirs()) {
				showScanPanel(MediaScanner.isScanningDirs());
				setScanProgress(TagScanner.getProgress());
			}
		}
	}

	/**
	 * Maps scan broadcasts to the panel and the hooks. Directory start shows the indeterminate
	 * panel, tag start shows the determinate one, progress moves the bar, and both full finishes
	 * hide the panel. A fast tag finish only calls onScanTagsFinished.
	 */
	private final class ScanReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_PROGRESS".equals(action)) {
				setScanProgress(intent.getIntExtra("progress", 0));
			} else if("com.lanvobex.audioplayer.ACTION_DIRS_SCAN_STARTED".equals(action)) {
				showScanPanel(true);
				onScanDirsStarted();
			} else if("com.lanvobex.audioplayer.ACTION_DIRS_SCAN_FINISHED".equals(action)) {
				hideScanPanel();
				onScanDirsFinished();
			} else if("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_STARTED".equals(action)) {
				showScanPanel(false);
				onScanTagsStarted();
			} else if("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_FINISHED".equals(action)) {
				// The bar is set to full before the fade-out starts.
				setScanProgress(100);
				hideScanPanel();
				onScanTagsFinished();
			} else if("com.lanvobex.audioplayer.ACTION_FAST_TAGS_SCAN_FINISHED".equals(action)) {
				onScanTagsFinished();
			}
		}
	}

	/**
	 * Static no-op that the receiver calls when a directory scan starts.
	 */
	protected static void onScanDirsStarted() {
	}

	protected static void onScanDirsFinished() {
	}

	protected static void onScanTagsStarted() {
	}

	/**
	 * Instance hook, called after both a full and a fast tag scan finishes.
	 */
	protected void onScanTagsFinished() {
	}

	/**
	 * If loading_progress is still a ViewStub it is inflated here, and mLoadingView keeps whatever
	 * was found, which may be null. With indeterminate true the spinner shows and the scanned bar
	 * hides; with false it is the other way round.
	 */
	protected void showScanPanel(boolean indeterminate) {
		View loadingView = this.findViewById(R.id.loading_progress);
		if(loadingView instanceof ViewStub) {
			loadingView = (ViewGroup) ((ViewStub) loadingView).inflate();
		}
		mLoadingView = loadingView;
		if(loadingView != null) {
			loadingView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.image_fadein));
			TextView loadTitle = (TextView) loadingView.findViewById(R.id.loading_title);
			if(indeterminate) {
				loadTitle.setText(R.string.checking_media_files);
				loadingView.findViewById(R.id.progress_scanned).setVisibility(View.GONE);
				ProgressBar progressBar = (ProgressBar) loadingView.findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(true);
			} else {
				loadTitle.setText(R.string.scanning_media_files);
				loadingView.findViewById(R.id.progress_scanned).setVisibility(View.VISIBLE);
				loadingView.findViewById(R.id.progress).setVisibility(View.GONE);
			}
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The fade-out runs only when the panel is visible, so repeated finish broadcasts don't replay
	 * it.
	 */
	protected final void hideScanPanel() {
		View loadingView = mLoadingView;
		if(loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			loadingView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.image_fadeout));
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored until showScanPanel has found the panel.
	 */
	protected final void setScanProgress(int progress) {
		if(mLoadingView != null) {
			((ProgressBar) mLoadingView.findViewById(R.id.progress_scanned)).setProgress(progress);
		}
	}

	/**
	 * Neither state override calls super, so the platform does not save or restore this activity's
	 * view state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * The argument is ignored: the application's theme id is used, and super.setTheme runs only
	 * when that id differs from the last one applied.
	 */
	@Override
	public void setTheme(int theme) {
		int newThemeId = Application.getInstance().getThemeId();
		int curThemeId = mThemeId;
		if(newThemeId != curThemeId) {
			mThemeId = newThemeId;
			super.setTheme(newThemeId);
		}
	}

	/**
	 * From API 11, the logo shows at full alpha and mHideTask is rescheduled to dim it after 1000
	 * ms.
	 */
	@Override
	protected void onStart() {
		mPaused = false;
		super.onStart();

		if(mThemeImage != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setImageAlpha(mThemeImage, 1.0f);
				mHandler.removeCallbacks(mHideTask);
				mHandler.postDelayed(mHideTask, 1000);
			}
		}
	}

	/**
	 * Counts the resume. If the theme generation changed since onCreate, it finishes and starts a
	 * new copy with the same intent, so onCreate applies the new theme.
	 */
	@Override
	protected void onResume() {
		mPaused = false;
		super.onResume();
		sResumedCount++;

		if(!this.isFinishing()) {
			if(isThemeChanged()) {
				this.finish();
				this.startActivity(this.getIntent());
			}
		}
	}

	/**
	 * For example, generation 3 at creation and 4 now gives true.
	 */
	protected final boolean isThemeChanged() {
		Application app = (Application) this.getApplication();
		return mLaunchGeneration != app.getThemeGeneration();
	}

	/**
	 * Open custom and popup menus are closed. mPaused makes onKeyUp ignore the menu key until
	 * onStart or onResume clears it.
	 */
	@Override
	protected void onPause() {
		if(mOptionsMenu != null) {
			mOptionsMenu.dismiss();
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mPopupMenu != null) {
			mPopupMenu.dismiss();
		}

		mPaused = true;

		sResumedCount--;

		super.onPause();
	}

	/**
	 * Both receivers are unregistered with any exception swallowed, then nulled.
	 */
	@Override
	protected void onDestroy() {
		Application.getInstance().onActivityDestroyed();

		if(mScanReceiver != null) {
			try {
				unregisterReceiver(mScanReceiver);
			} catch (Exception ex) {
			}
			mScanReceiver = null;
		}

		if(mCloseReceiver != null) {
			try {
				mLocalBroadcast.unregisterReceiver(mCloseReceiver);
			} catch (Exception ex) {
			}
			mCloseReceiver = null;
		}
		// The options menu reference is cleared only when the menu was showing.
		if(mOptionsMenu != null) {
			if(mOptionsMenu.isShowing()) {
				mOptionsMenu.dismiss();
				mOptionsMenu = null;
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mPopupMenu != null) {
			mPopupMenu.dismiss();
		}

		mPrefs = null;

		super.onDestroy();

		// Before API 11, a collection and finalization run after teardown, as in onCreate.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * Same as launchActivity with a fresh empty Intent.
	 */
	public final void launchActivity(Class cls) {
		launchActivity(cls, new Intent());
	}

	/**
	 * Calls Sync under a lock on Sync.class. An UnsatisfiedLinkError from it shows the
	 * failed-library screen and finishes this activity.
	 */
	public final void launchActivity(Class cls, Intent intent) {
		try {
			synchronized (Sync.class) {
				Sync.ll1l("sa");
				Sync.ll1l(this, cls, intent);
			}
		} catch (UnsatisfiedLinkError ex) {
			Log.e("BaseThemeableActivity", "", ex);
			FailedLibActivity.show(getApplicationContext());
			finish();
		}
	}

	/**
	 * Stores the repeat count for onKeyUp. On its first press the menu key only gives haptic
	 * feedback here. Volume keys notify VolumeKeyHandler when enabled. Both still go to super, so
	 * default key handling continues.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mRepeatCount = event.getRepeatCount();

		if(keyCode == KeyEvent.KEYCODE_MENU && mRepeatCount == 0 && Application.menuKeyFeedback) {
			if(Application.hapticFeedback) {
				getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			// will be handled in onKeyUp
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && ProcessingState.volumeKeysEnabled) {
			VolumeKeyHandler handler = VolumeKeyHandler.getInstance();
			if(handler != null) {
				handler.onVolumeKey();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The menu key toggles the custom menu only when not paused, when a custom menu exists and
	 * when the press was not a repeat. If show throws while a theme path is set, a theme error is
	 * shown and false is returned; with no theme path the exception propagates.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if(!mPaused && mOptionsMenu != null && keyCode == KeyEvent.KEYCODE_MENU && mRepeatCount == 0) {
			if(!mOptionsMenu.isShowing()) {
				try {
					mOptionsMenu.show(this);
				} catch (RuntimeException ex) {
					if (!TextUtils.isEmpty(TypedPrefs.theme_path)) {
						showThemeError(ex);
					} else {
						throw ex;
					}
					return false;
				}
			} else {
				mOptionsMenu.dismiss();
			}
			mRepeatCount = 0;
			consumed = true;
		} else {
			// not consumed, activities can handle it
			mRepeatCount = 0;
			consumed = super.onKeyUp(keyCode, event);
		}

		return consumed;
	}

	/**
	 * Builds the dialog through DialogHelper and returns it.
	 */
	public final Dialog showDialog(String title, String text, String okText, String cancelText, DialogInterface.OnClickListener listener) {
		return DialogHelper.createDialog(this, title, text, okText, cancelText, listener);
	}

	public static final int getResumedCount() {
		return sResumedCount;
	}

	/**
	 * showOverlay creates mOverlay before calling this, so implementations can add views to it and
	 * call showBalloon.
	 */
	protected abstract void inflateOverlayLayout(); // Inflates into mOverlay

	/**
	 * Creates the frame once, lets the subclass fill it, then adds it as a full-screen attached
	 * dialog window that dims the activity by 30%. Exceptions are logged, and mOverlayShown stays
	 * false.
	 */
	protected final void showOverlay() {
		if(!mOverlayShown && !isFinishing()) {
			try {
				if(mOverlay == null) {
					mOverlay = new FrameLayout(this);
					mShadowSizePx = (int)(13 * Application.density + 0.5f);
				}

				inflateOverlayLayout();

				if(!mOverlayShown) {
					WindowManager.LayoutParams wparams = new WindowManager.LayoutParams();
					wparams.gravity = Gravity.CENTER;
					wparams.x = 0;
					wparams.y = 0;

					wparams.height = WindowManager.LayoutParams.MATCH_PARENT;
					wparams.width = WindowManager.LayoutParams.MATCH_PARENT;

					// NOT_TOUCHABLE lets taps pass through to the activity, where the overlay
					// panel's buttons live in the content view.
					wparams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							// in order to dim the content
							| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					wparams.dimAmount = .3f;

					wparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

					wparams.format = PixelFormat.TRANSLUCENT;
					wparams.windowAnimations = R.style.AlphaAnimation;

					WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

					wm.addView(mOverlay, wparams);
					mOverlayShown = true;
					// The test reduces to: action bar mode, bar not at the bottom, and either no
					// overlay panel or the overlay feature; only then is the bar hidden.
					if (mActionBarMode && (mActionBarAtBottom || mOverlayPanel == null || this.getWindow().hasFeature(
							Window.FEATURE_ACTION_BAR_OVERLAY)) && !mActionBarAtBottom) {
						getActionBar().hide();
					}
				}
			} catch (Exception ex) {
				Log.e("BaseThemeableActivity", "", ex);
			}
		}
	}

	/**
	 * Leaving the window also removes the overlay window and the panel.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		hideOverlay();
	}

	/**
	 * In action bar mode the bar is shown again even if showOverlay never hid it. mOverlay is
	 * dropped, so the next showOverlay builds a new frame.
	 */
	protected void hideOverlay() {
		if(mOverlay != null && mOverlayShown) {
			if(mActionBarMode) {
				getActionBar().show();
			}
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(mOverlay);
			mOverlayShown = false;
			mOverlay = null;
		}
		// It was added itself to the activity content, not overlay
		if(mOverlayPanel != null) {
			ViewGroup parent = (ViewGroup) mOverlayPanel.getParent();
			if(parent != null) {
				parent.removeView(mOverlayPanel);
			}
			mOverlayPanel = null;
		}
	}

	// x, y - in DP!
	protected final LinearLayout showBalloon(View target, String title, String text, float x, float y, boolean center, boolean cyan) {
		// Same as the full version with put set to true, so the pointer view is always added.
		return showBalloon(target, title, text, true, x, y, center, cyan);
	}

	/**
	 * Builds a balloon with a title and optional text, x dp wide and y dp tall, places it next to
	 * the target's window location and adds it to mOverlay. It returns null when the target is
	 * null or not shown; otherwise mOverlay must already exist.
	 */
	protected final LinearLayout showBalloon(View target, String title, String text, boolean put, float x, float y, boolean center, boolean cyan) {
		LinearLayout tooltip = null;
		if(target != null && target.isShown()) {
			// Padding of 3.33 dp: at density 2 it is (int)6.66 = 6 px.
			final int pad = (int) (3.33f * Application.density);
			tooltip = new LinearLayout(this);
			tooltip.setOrientation(LinearLayout.VERTICAL);
			final int width = (int) (x * Application.density);

			LinearLayout decorDiv = new LinearLayout(this);
			decorDiv.setOrientation(LinearLayout.VERTICAL);

			tooltip.addView(decorDiv, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			decorDiv.setBackgroundResource(R.drawable.balloon);
			decorDiv.setPadding(0, pad, 0, pad);

			final float textSize = this.getResources().getDimension(R.dimen.alert_dialog_title_size);

			TextView titleText = new TextView(this);
			titleText.setText(title);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			titleText.setTypeface(Typeface.SANS_SERIF, Build.VERSION.SDK_INT < 14 ? Typeface.BOLD : Typeface.NORMAL);
			titleText.setGravity(Gravity.CENTER_HORIZONTAL);
			titleText.setTextColor(0xffffffff);
			titleText.setPadding(pad, 0, pad, 0);

			decorDiv.addView(titleText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			if(text != null) {
				TextView textText = new TextView(this);
				textText.setText(text);
				// The body text is 2 px smaller than the title.
				textText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);
				textText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				textText.setPadding(pad, pad, 5, 0);
				textText.setGravity(Gravity.CENTER_HORIZONTAL);
				textText.setTextColor(0xffffffff);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = -4;

				decorDiv.addView(textText, lp);
			}


			// Cyan aligns the content bottom-left, picks the up pointer, and places the balloon
			// below the target.
			if(cyan) {
				tooltip.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}

			final int margin = (int) (16 * Application.density);
			final int height = (int) (y * Application.density);
			final int widthPixels = (int) (x * Application.density);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height);

			int[] location = new int[2];
			target.getLocationInWindow(location);

			// in the middle of icon layout
			params.leftMargin = location[0] + (target.getWidth() - widthPixels) / 2;
			if(mDecorView == null) {
				mDecorView = getWindow().getDecorView();
			}
			Rect bounds = new Rect();
			mDecorView.getGlobalVisibleRect(bounds);

			// Clamped to the visible decor: a target at x = 100 px and 48 px wide, with a 200 dp
			// balloon at density 2 (400 px), gives 100 + (48 - 400) / 2 = -76, which the next
			// check raises to 0.
			if(params.leftMargin + widthPixels > bounds.right) {
				params.leftMargin = bounds.right - widthPixels;
			}
			if(params.leftMargin < 0) {
				params.leftMargin = 0;
			}

			int topMargin;
			// Centered puts the balloon across the target's vertical middle, shifted up 16 dp.
			// Otherwise a non-cyan balloon sits above the target, overlapping its top quarter, and
			// a cyan one starts three quarters of the way down.
			if(center) {
				if(cyan) {
					topMargin = location[1] + (target.getHeight() - height) / 2 - margin;
				} else {
					topMargin = location[1] + (target.getHeight() - height) / 2 - margin;
				}
			} else {
				if(!cyan) {
					topMargin = location[1] - height + target.getHeight() / 4;
				} else {
					topMargin = location[1] + target.getHeight() * 3 / 4;
				}
			}

			// The pointer is mShadowSizePx wide and as tall as the balloon, is centered on the
			// target and uses the balloon's top margin.
			if(put) {
				View up = new View(this);
				up.setId(R.id.overlay_up);
				up.setBackgroundResource(cyan ? R.drawable.balloon_pointer_up : R.drawable.balloon_pointer_down);
				FrameLayout.LayoutParams upLp = new FrameLayout.LayoutParams(mShadowSizePx, height);
				upLp.gravity = Gravity.TOP | Gravity.LEFT;
				upLp.topMargin = topMargin;
				upLp.leftMargin = location[0] + (target.getWidth() - mShadowSizePx) / 2;
				mOverlay.addView(up, upLp);
			}

			params.topMargin = topMargin;
			params.gravity = Gravity.TOP | Gravity.LEFT;
			mOverlay.addView(tooltip, params);
		}
		return tooltip;
	}

	/**
	 * Inflates the panel into the activity's content frame at top-left, sends both buttons to
	 * onClick, and keeps it so hideOverlay can remove it.
	 */
	protected final void createOverlayPanel() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		LayoutInflater inflater = this.getLayoutInflater();
		LinearLayout panel = (LinearLayout) inflater.inflate(R.layout.overlay_panel, content, false);
		FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ll.gravity = Gravity.TOP | Gravity.LEFT;
		content.addView(panel, ll);

		Button starve = (Button) panel.findViewById(R.id.overlay_starve);
		starve.setOnClickListener(this);
		Button hide = (Button) panel.findViewById(R.id.overlay_hide);
		hide.setOnClickListener(this);

		mOverlayPanel = panel;
	}

	/**
	 * Overlay buttons close the overlay, and starve also runs OverlayActions. The logo and art
	 * views open PlayerUIActivity. Overflow uses the custom menu, else a popup on API 21 and up,
	 * else the platform menu.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.overlay_hide:
				hideOverlay();
				break;
			case R.id.overlay_starve:
				hideOverlay();
				OverlayActions.onActionClicked(this);
				break;
			case R.id.rolling_album_art:
			case R.id.logo_wrapper:
			case R.id.album_art:
				launchActivity(PlayerUIActivity.class);
				break;
			case R.id.overflow: {
				if(mOptionsMenu != null) {
					mOptionsMenu.show(this);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The popup is built once, anchored to the view of the first click.
					// onPrepareOptionsMenu runs before each show so item state stays current.
					if(mPopupMenu == null) {
						mPopupMenu = new PopupMenu(this, view);
						onCreateOptionsMenu(mPopupMenu.getMenu());
						mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public final boolean onMenuItemClick(MenuItem item) {
								onOptionsItemSelected(item);
								return true;
							}
						});
					}
					onPrepareOptionsMenu(mPopupMenu.getMenu());
					mPopupMenu.show();
				} else {
					openOptionsMenu();
				}
				break;
			}
		}
	}

	@Override
	public final boolean shouldExpandMenus() {
		return TypedPrefs.expand_menus;
	}

	/**
	 * Without an action bar it finds decor, swaps a TableLayout host for decor_menu and looks
	 * again, and on a FrameLayout inflates decor into it, sets the background from ATTRS[2] and
	 * sets up the logo; any other type ends the loop. Call once per instance, since the attributes
	 * are recycled here.
	 */
	protected final boolean applyBackground() {
		try {
			if(!mActionBarMode) {
				Drawable bg = mStyledAttrs.getDrawable(2);

				// Replaces table menu hosts until a FrameLayout host is found
				while(true) {
					ViewGroup decor = (ViewGroup) this.findViewById(R.id.decor);
					if(decor instanceof FrameLayout) {
						LayoutInflater inflater = this.getLayoutInflater();
						inflater.inflate(R.layout.decor, decor, true);
						mOverlayContainer = (ViewGroup) decor.findViewById(R.id.decor_base_view);
						if(mOverlayContainer != null) {
							mOverlayContainer.setBackgroundDrawable(bg);
							setupThemeImage(mOverlayContainer, true);
						}
						break;
					}
					if(!(decor instanceof TableLayout)) {
						break;
					}
					replaceActionBarHost(decor);
				}
			} else {
				final ActionBar ab = setupActionBar(true, TypedPrefs.ab_at_bottom);
				if(TypedPrefs.ab_at_bottom && !mActionBarAtBottom) {
					// Clears the shared pref field when the move failed, so later screens stop
					// asking for a bottom bar.
					TypedPrefs.ab_at_bottom = false;
				}
				// Index 2 for a bar at the bottom, index 1 otherwise.
				ab.setBackgroundDrawable(mStyledAttrs.getDrawable(mActionBarAtBottom ? 2 : 1));
			}

			mStyledAttrs.recycle();
			mStyledAttrs = null;
			return true;
		} catch (RuntimeException ex) {
			showThemeError(ex, true);
			return false;
		}
	}

	/**
	 * Removes decor from its parent and inflates decor_menu into that parent, added after its
	 * remaining children.
	 */
	private void replaceActionBarHost(View decor) {
		ViewGroup parent = (ViewGroup) decor.getParent();
		parent.removeView(decor);
		getLayoutInflater().inflate(R.layout.decor_menu, parent, true);
	}

	/**
	 * Installs decor as the custom view, swaps a decor that is not a frame, and sets up the logo.
	 * When atBottom is set on API below 18, it tries to move the bar's container to bottom
	 * gravity.
	 */
	protected final ActionBar setupActionBar(boolean setupLogo, boolean atBottom) {
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.decor);
		View customView = ab.getCustomView();
		View decor = this.findViewById(R.id.decor);
		if(decor != null && !(decor instanceof FrameLayout)) {
			replaceActionBarHost(decor);
		}
		final View abCustomView = customView;
		setupThemeImage(abCustomView, setupLogo);
		if(atBottom) {
			int gen = Build.VERSION.SDK_INT;

			try {
				if(gen < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					ViewGroup decorLayout = (ViewGroup) ((FrameLayout) getWindow().getDecorView()).getChildAt(0);

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						mActionBarAtBottom = false;
					} else {
						ViewGroup view = null;
						// With altActionBarLayout the container is the nearest LinearLayout
						// ancestor of the custom view, else child 1 of the decor's first child; a
						// fixed child-index path is the last fallback.
						if(Application.altActionBarLayout) {
							// Nearest LinearLayout above the custom view
							ViewParent parent = abCustomView.getParent();
							while(parent instanceof View) {
								if(parent instanceof LinearLayout) {
									view = (ViewGroup) parent;
									break;
								}
								parent = ((View) parent).getParent();
							}
						} else {
							view = (ViewGroup) decorLayout.getChildAt(1);
						}
						if(view == null && Application.altActionBarLayout) {
							view = (ViewGroup) ((FrameLayout) ((LinearLayout) ((LinearLayout) decorLayout.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(1);
						}

						// moves the bar
						if(view != null) {
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
							params.gravity = Gravity.BOTTOM;
							view.setLayoutParams(params);
							mActionBarAtBottom = true;

							// Sets decor's height to the action bar height once the bar has moved.
							FrameLayout ic = (FrameLayout) decor;
							if(ic != null) {
								ViewGroup.LayoutParams lp = ic.getLayoutParams();
								lp.height = mActionBarHeight;
								ic.setLayoutParams(lp);
							}
						} else {
							Log.e("BaseThemeableActivity", "failed to move ab to the bottom");
							mActionBarAtBottom = false;
						}
					}
				}
			} catch (Exception ex) {
				// Any failed cast or index in the view walk leaves the bar at the top.
				mActionBarAtBottom = false;
				Log.e("BaseThemeableActivity", "failed to move ab to the bottom", ex);
			}
		}
		return ab;
	}

	// Also creates dim animation
	private void setupThemeImage(View base, final boolean overflow) {
		ImageView logo = (ImageView) base.findViewById(R.id.rolling_album_art);
		if(logo != null) {
			mThemeImage = logo;
			View logoWrapper = (View) logo.getParent();
			logoWrapper.setOnClickListener(this);
			logoWrapper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_DOWN is consumed, and returning true there is what delivers the
					// later ACTION_UP to this listener.
					boolean consumed = false;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							fadeThemeImage(false);
							if(overflow) {
								v.setPressed(true);
							}
							consumed = true;
							break;
						case MotionEvent.ACTION_UP:
							fadeThemeImage(true);
							if(overflow) {
								v.setPressed(false);
								v.performClick();
							}
							break;
					}

					return consumed;
				}
			});

			View overflow_icon = base.findViewById(R.id.overflow_indicator);

			if(overflow) {
				overflow_icon.setVisibility(View.VISIBLE);
			} else {
				overflow_icon.setVisibility(View.GONE);
				logoWrapper.setClickable(false);
				logo.setClickable(false);
			}

			// On API 21 and up without overflow, the wrapper moves 24 dp left: at density 2,
			// (int)(0.5 - 48) = -47 px.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !overflow) {
				ViewGroup.LayoutParams params = logoWrapper.getLayoutParams();
				if(params instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) params).leftMargin = (int)(0.5f + Application.density * -24);
					logoWrapper.setLayoutParams(params);
				}
			}

			try {
				// Classes 0 and 1 use the dark logo from ATTRS[4], and class 2 uses the light one
				// from ATTRS[3].
				switch (mScreenSizeClass) {
					case 0:
					case 1:
						logo.setImageResource(mDarkLogoRes);
						break;
					case 2:
						logo.setImageResource(mLightLogoRes);
						break;
				}
			} catch (StackOverflowError e) {
				Log.e("BaseThemeableActivity", "", e);
			}

			// Below API 12 there is no view animator, so the logo is dimmed to 25% at once.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
				setImageAlpha(logo, .25f);
			}
		}
	}

	/**
	 * From API 11 it sets the view alpha. Older versions scale the drawable's 0–255 alpha, so 0.25
	 * gives (int)64.25 = 64; without a drawable nothing changes.
	 */
	private static void setImageAlpha(ImageView b, float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			b.setAlpha(alpha);
		} else {
			Drawable drawable = b.getDrawable();
			if (drawable != null) {
				drawable.setAlpha((int) (255 * alpha + .5f));
				drawable.invalidateSelf();
			}
		}
	}

	// If hide - dims to 25%, else back to 100%
	protected final void fadeThemeImage(boolean hide) {
		// A pending mHideTask is cancelled first, so a touch in the first second is not
		// overridden. From API 12 it animates (1 s to dim, 250 ms decelerating back) and returns;
		// if animate throws, the alpha is set directly.
		mHandler.removeCallbacks(mHideTask);

		ImageView b = mThemeImage;
		if(b != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				if(hide) {
					try {
						b.animate().setDuration(1000).alpha(.25f);
						return;
					} catch (Exception ex) {
						Log.e("BaseThemeableActivity", "", ex);
					}
				} else {
					try {
						b.animate().setInterpolator(new DecelerateInterpolator()).setDuration(250).alpha(1.0f);
						return;
					} catch (Exception ex) {
						Log.e("BaseThemeableActivity", "", ex);
					}
				}
			}
			if (hide) {
				setImageAlpha(b, 0.25f);
			} else {
				setImageAlpha(b, 1.0f);
			}
		}
	}

	/**
	 * Reuses decor when it is already a DivTableLayout. Otherwise it inflates resId into the
	 * action bar custom view or into mOverlayContainer from applyBackground, then finds
	 * track_info_layout. It returns null in non-action-bar mode when applyBackground found no
	 * container.
	 */
	protected final DivTableLayout createDivTableLayout(int resId) {
		DivTableLayout tl;
		View decor = this.findViewById(R.id.decor);
		if(decor instanceof DivTableLayout) {
			Log.e("BaseThemeableActivity", "Poweramp pre 2.0.6 skin used, disabling mActBarsMode");
			tl = (DivTableLayout) decor;
		} else {
			FrameLayout ic = (FrameLayout) decor;
			ViewGroup host;
			if(mActionBarMode) {
				host = (LinearLayout) getActionBar().getCustomView();
				// When the bar was moved to the bottom, decor's height is set to the bar height
				// again.
				if(mActionBarAtBottom && ic != null) {
					ViewGroup.LayoutParams lp = ic.getLayoutParams();
					lp.height = mActionBarHeight;
					ic.setLayoutParams(lp);
				}
			} else {
				host = mOverlayContainer;
				if(host == null) {
					Log.e("BaseThemeableActivity", "", new Exception());
					return null;
				}
			}

			getLayoutInflater().inflate(resId, host, true);
			tl = (DivTableLayout) host.findViewById(R.id.track_info_layout);
			tl.setDrawLastDiv(true);
			tl.setDrawDivs(false);

			// The overflow button shows only on API 11 and up, with the menu_icon pref, outside
			// action bar mode.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && TypedPrefs.menu_icon && !mActionBarMode) {
				tl.findViewById(R.id.overflow).setVisibility(View.VISIBLE);
			}
			// Classes 1 and 2 hide the spacer and stretch the table to full width; class 0 keeps
			// the layout's own width.
			switch (mScreenSizeClass) {
				case 1:
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tl.getLayoutParams();
					host.findViewById(R.id.spacer).setVisibility(View.GONE);
					// Full size
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					tl.setLayoutParams(params);
					break;
				case 2:
					params = (LinearLayout.LayoutParams) tl.getLayoutParams();
					host.findViewById(R.id.spacer).setVisibility(View.GONE);
					// Full size
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					tl.setLayoutParams(params);
					break;
				case 0:
					if(Application.forceCustomMenu) {
					}
					break;
			}
		}
		return tl;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// On classes 1 and 2 in action bar mode every item moves into the overflow; on class 0 the
		// menu's own settings stay. onClick calls this for the popup too.
		if(mActionBarMode) {
			switch(mScreenSizeClass) {
				case 2:
				case 1:
					int num = menu.size();
					for(int i = 0; i < num; i++) {
						menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					}
					break;
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * In action bar mode it acts only for a bottom bar: the bar hides, and with gone the decor
	 * too. Otherwise decor fades out when anim is set and becomes GONE, or INVISIBLE, which keeps
	 * its space.
	 */
	public final void setBarsVisible(boolean anim, boolean gone) {
		FrameLayout decor = (FrameLayout) this.findViewById(R.id.decor);
		if(mActionBarMode) {
			if(!mActionBarAtBottom) {
				return;
			}
			ActionBar actionBar = getActionBar();
			actionBar.hide();
			if(gone) {
				decor.setVisibility(View.GONE);
			}
		} else {
			if(anim) {
				decor.setAnimation(AnimationUtils.loadAnimation(this, R.anim.image_fadeout));
			} else {
				decor.setAnimation(null);
			}
			final int visibility;
			if(gone) {
				visibility = View.GONE;
			} else {
				visibility = View.INVISIBLE;
			}
			decor.setVisibility(visibility);
		}
	}

	/**
	 * Reverses setBarsVisible. For a bottom bar on API 16 and up, the show/hide animation is
	 * turned off by reflection before showing, and a failure is only logged.
	 */
	public final void showBars(boolean anim) {
		FrameLayout decor = (FrameLayout) this.findViewById(R.id.decor);
		if(mActionBarMode) {
			if(mActionBarAtBottom) {
				decor.setVisibility(View.VISIBLE);
				ActionBar actionBar = getActionBar();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					try {
						if(mShowHideMethod == null) {
							mShowHideMethod = actionBar.getClass().getMethod("setShowHideAnimationEnabled", boolean.class);
						}
						mShowHideMethod.invoke(actionBar, false);
					} catch (Exception ex) {
						Log.e("BaseThemeableActivity", "", ex);
					}
				}

				actionBar.show();
			}
		} else {
			FrameLayout ic = (FrameLayout) decor;
			if(anim) {
				ic.setAnimation(AnimationUtils.loadAnimation(this, R.anim.image_fadein));
			} else {
				ic.setAnimation(null);
			}
			ic.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wraps fillIntent with a new Intent.
	 */
	protected static Intent createIntent(Context context, Class activity, boolean cocktailMode) {
		Intent i = new Intent();
		fillIntent(i, context, activity, cocktailMode);
		return i;
	}

	/**
	 * setFlags replaces any earlier flags with SINGLE_TOP. A cocktail target gets the "_Cocktail"
	 * suffix, so com.x.Foo becomes com.x.Foo_Cocktail, and the redirected extra, so its
	 * initCocktail does not redirect again.
	 */
	protected static void fillIntent(Intent i, Context context, Class activity, boolean cocktailMode) {
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if(cocktailMode && CocktailHelper.isCocktailDevice()) {
			i.setComponent(new ComponentName(context, activity.getName() + "_Cocktail"));
			i.putExtra("internal_redirected", true);
		} else {
			i.setComponent(new ComponentName(context, activity.getName()));
		}
	}

	protected final Intent createCocktailIntent() {
		// Intent back to this same class in the current mode.
		return createIntent(this, getClass(), mCocktailMode);
	}

	/**
	 * Flips the equalizer on or off and shows a message with a skin drawable and the matching
	 * string. It does nothing without a player or an equalizer.
	 */
	protected void applyEqualizerSwitch() {
		if(mPlayer != null) {
			Equalizer eq = PlayerClient.getEqualizer();
			if(eq != null) {
				boolean enabled = !eq.isEqEnabled();
				((Equalizer) eq).setEqEnabled(enabled);
				Resources res = getResources();
				final TypedArray attrs = this.obtainStyledAttributes(R.styleable.SkinAttributes);
				Drawable d = res.getDrawable(attrs.getResourceId(114, 0));
				MessageHelper.showMessage(d, enabled ? 1 : 0, res.getString(enabled ? R.string.eq_enabled : R.string.eq_disabled), null, MessageHelper.DEFAULT);

				attrs.recycle();
			}
		}
	}

	/**
	 * Same as applyEqualizerSwitch, for the virtualizer.
	 */
	protected void applyVirtualizerSwitch() {
		if(mPlayer != null) {
			Equalizer eq = PlayerClient.getEqualizer();
			if(eq != null) {
				boolean enabled = !eq.isVirtualizerEnabled();
				((Equalizer) eq).setVirtualizerEnabled(enabled);
				Resources res = getResources();
				final TypedArray attrs = this.obtainStyledAttributes(R.styleable.SkinAttributes);
				Drawable d = res.getDrawable(attrs.getResourceId(113, 0));
				MessageHelper.showMessage(d, enabled ? 1 : 0, res.getString(enabled ? R.string.img_virtualizer_enabled : R.string.img_virtualizer_disabled), null, MessageHelper.DEFAULT);

				attrs.recycle();
			}
		}
	}

	/**
	 * Pushes mBandGains to the scroller, so fillBandGains should run first; each UI part is
	 * skipped when null.
	 */
	protected final void applyEqualizerState(Equalizer eq, int positiveMin, BalanceFilter balanceFilter) {
		if(mFreqScroller != null) {
			String presetName = eq.getPresetName();
			Equalizer.applyToScroller(mFreqScroller, mBandGains, positiveMin, eq, balanceFilter);
			mFreqScroller.setPresetName(presetName);
		}
		if(mVirtToggle != null) {
			mVirtToggle.setChecked(eq.isVirtualizerEnabled());
		}
		if(mEqToggle != null) {
			mEqToggle.setChecked(eq.isEqEnabled());
		}
	}

	/**
	 * Packs the gains of visible bands into the front of mBandGains. The array is reallocated only
	 * when the band count changes, and is otherwise zeroed so old values don't stay in the tail.
	 * With 10 bands and 2 hidden, entries 0–7 are filled, 8 and 9 are 0, and 8 is returned.
	 */
	protected final int fillBandGains(Equalizer eq) {
		EqualizerBand[] bands = eq.getBands();
		int num = bands.length;

		if(mBandGains == null || mBandGains.length != num) {
			mBandGains = new float[num];
		} else {
			for(int i = 0; i < mBandGains.length; i++) {
				mBandGains[i] = 0;
			}
		}

		int visBands = 0;
		for(int i = 0; i < num; i++) {
			EqualizerBand band = bands[i];
			if(band.isVisible()) {
				mBandGains[visBands++] = band.getGain(false);
			}
		}
		return visBands;
	}

	/**
	 * Opens the preset picker with the current equalizer's id, or -1 when there is none, under
	 * request code 2000; it does nothing without a player.
	 */
	protected final void showEqPresets() {
		if(mPlayer != null) {
			long currentPresetId = -1;
			Equalizer eq = PlayerClient.getEqualizer();
			if(eq != null) {
				currentPresetId = eq.getId();
			}
			startActivityForResult(new Intent(this, EqPresetActivity.class).putExtra("current_id", currentPresetId), 2000);
		}
	}
}
