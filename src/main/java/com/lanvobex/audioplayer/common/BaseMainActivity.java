/*
 * Base for the main screen activity: it themes the window from the shared ThemeManager and
 * rebuilds the launch intent before subclass setup runs. applySkinTheme stores the skin version
 * and may swap in a blended theme for built-in white or black skins. onCreate compares that
 * version to decide whether to re-theme, then passes the intent through a QueryBuilder with one
 * filter chain per intent field. A NEW_TASK launch without SINGLE_TOP or CLEAR_TOP that is not
 * ACTION_MAIN finishes and restarts the filtered intent. Otherwise, if no redirect is in progress,
 * onCreate ends with the subclass's initialScanIfNeeded.
 */
package com.lanvobex.audioplayer.common;

import common.ActivityUtils;
import support.ThemeState;
import _u5c5.BuildFlags;
import core.QueryBuilder;
import unnamed.RestLibrary;
import core.SkinPrefs;
import core.Source;
import core.SourceChain;
import common.ThemeStyles;
import common.ThemeManager;
import core.ValueKey;
import core.ValueSource;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.utils.AUtils;

import java.util.HashMap;

public abstract class BaseMainActivity extends BaseActivity {
	/**
	 * Set to true before each early return from onCreate, so code that runs after it can tell the
	 * activity is going away.
	 */
	public boolean finishing;

	public abstract void initialScanIfNeeded(BaseApplication appInstance);

	@Override public final void applySkinTheme(ThemeState appState, Resources.Theme theme) {
		final ThemeManager themeManger = (ThemeManager)appState;
		// onCreate compares this stored version with the manager's current one to decide whether
		// setTheme must run again.
		skinVersion = themeManger.version;
		theme.setTo(themeManger.baseTheme);

		final MainActivity selfMain = (MainActivity)this;
		// Cleared on each theme pass and set again only when a blended theme is actually built.
		selfMain.builtForPortrait = null;

		if (appState instanceof ThemeManager) {
			final ThemeManager themeManager = (ThemeManager)appState;
			final SkinInfo info = themeManager.skinInfo;
			// Only built-in skins using the White or Black activity style can blend, and only when
			// that skin's "blended" preference is true (default false).
			if (info != null && info.isBuiltin && (info.styleRes == ThemeStyles.ActivityTheme_White || info.styleRes == ThemeStyles.ActivityTheme_Black)) {
				final boolean blendTheme = SkinPrefs.instance.getPrefs(info).getBoolean("blended", false);
				if (blendTheme) {
					boolean portrait = selfMain.isBlendedPortraitWindow();
					if (themeManager.skinInfo != null) {
						theme.setTo(themeManager.createBlendedTheme(theme.getResources(), themeManager.skinInfo, portrait));
					}
					selfMain.builtForPortrait = portrait;
				}
			}
		}

		applyBaseThemeStyles(theme);
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		// Only on API level 35, and only when either build flag is set, does the window stop
		// fitting system windows.
		if (Build.VERSION.SDK_INT == 35 && (BuildFlags.edgeToEdgeFlag || BuildFlags.fitsWindowsFlag)) {
			getWindow().setDecorFitsSystemWindows(false);
		}
		setAsLastStartedNonTempActivity();
		setOrientationFromPrefs();

		// No theme manager yet, or a skin change since applySkinTheme last ran, forces the theme
		// to be applied again before super.onCreate inflates anything.
		if (themeManager == null || (skinVersion != ((ThemeManager)themeManager).version)) {
			setTheme(0);
		}

		super.onCreate(savedInstanceState);

		final Intent src = getIntent();
		// The extras are detached while the query builder copies the intent, then reattached
		// unchanged to it and to the copy.
		final Bundle extras = src.getExtras();
		src.replaceExtras((Bundle)null);

		// Component and package filters wrap this app's package name; the data filter wraps the
		// media library's root path.
		final SourceChain actionFilter = new ValueSource(2);
		final SourceChain dataFilter = new ValueSource(3);
		final SourceChain typeFilter = new ValueSource(2);
		final SourceChain categoryFilter = new ValueSource(2);
		final SourceChain packageFilter = new ValueSource(2);
		final SourceChain componentFilter = new ValueSource(4);
		final HashMap extraFilters = new HashMap<>();
		final ValueSource clipDataFilter = new ValueSource(3);

		final Source componentSource = componentFilter.wrap(new ValueKey(getPackageName(), 0));
		final Source packageSource = packageFilter.wrap(new ValueKey(getPackageName(), 2));
		RestLibrary mediaLibrary = (RestLibrary)getApplicationContext().getSystemService("RestLibrary");
		// The media library service is required to build the data filter.
		if (mediaLibrary == null) {
			throw new AssertionError();
		}
		final SourceChain dataPathFilter = dataFilter.wrap(new ValueKey(mediaLibrary.rootUri.getPath(), 1));
		final Source typeSource = typeFilter.wrap(new ValueSource(0));
		final Source actionSource = actionFilter.wrap(new ValueSource(0));
		final Source dataSource = dataPathFilter.wrap(new ValueSource(1));
		final Source categorySource = categoryFilter.wrap(new ValueSource(0));

		final QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.flags = -1;
		queryBuilder.actionFilter = actionSource;
		queryBuilder.dataFilter = dataSource;
		queryBuilder.typeFilter = typeSource;
		queryBuilder.categoryFilter = categorySource;
		queryBuilder.packageFilter = packageSource;
		queryBuilder.componentFilter = componentSource;
		queryBuilder.extraFilters = extraFilters;
		queryBuilder.allowClipDataText = true;
		queryBuilder.clipDataFilter = clipDataFilter;
		queryBuilder.allowSomeComponents = true;
		queryBuilder.allowSelector = true;

		final Intent dst1 = queryBuilder.build(src);
		dst1.replaceExtras(extras);
		src.replaceExtras(extras);
		final int srcFlags = dst1.getFlags();
		// For example, a VIEW intent launched with only NEW_TASK matches; its flags are replaced
		// by SINGLE_TOP|CLEAR_TOP, so NEW_TASK and every other bit are dropped.
		if ((srcFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 // Re-launch if was launched with Intent.FLAG_ACTIVITY_NEW_TASK
			&& (srcFlags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) == 0
			&& !Intent.ACTION_MAIN.equals(dst1.getAction())
		) {
			finish();
			dst1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Keep the URI grant flags
			final int iflags = srcFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// setFlags above cleared the grant bits, so they are added back for the relaunched
			// activity to keep URI access.
			if (iflags != 0) {
				dst1.addFlags(iflags);
			}

			try {
				startActivity(dst1);
			} catch (Throwable th) {
				Log.e("BaseActivity", "", th);
			}
			finishing = true; return;
		}

		if (ActivityUtils.isRedirecting(this)) {
			finishing = true; return;
		}

		// An application that is not a BaseApplication ends the activity without scanning.
		final BaseApplication appInstance = AUtils.getActivityApplicationOfClass(this, BaseApplication.class);
		if (appInstance == null) {
			Log.e("BaseMainActivity", "IGNORE wrong app=" + appInstance);
			finish();
			finishing = true; return;
		}

		initialScanIfNeeded(appInstance);
	}
}
