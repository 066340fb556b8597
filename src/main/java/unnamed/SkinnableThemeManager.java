/*
 * Loads a skin from the app itself or from another installed package's APK, builds a Theme from a
 * base style plus per-skin options and rating/counter styles, and keeps the locale in sync across
 * base and skin resources. initThemeAndLang finds the SkinInfo whose resId matches the requested
 * id, builds a combined Resources for pak skins, and hands everything to applyThemeState.
 * applyThemeState falls back to a built-in style when a piece is missing, swaps all fields
 * together, persists pak and id to TypedPrefs and notifies the listener. changeCount rises on
 * every theme or language change. setLanguage always runs last.
 */
package unnamed;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.player.UITypedPrefs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.SkinInfo.SkinOption;
import unnamed.SkinInfo.SkinSelect;
import org.eclipse.jdt.annotation.Nullable;

public final class SkinnableThemeManager extends ThemeManager {
	@Nullable
	private static Method assetPathMethod;
	
	public interface ThemeListener {
		public void onThemeChanged(@NonNull SkinnableThemeManager themeManager, Theme theme);
	}
	
	/** Resource id of the current theme style. */
	public int themeId;
	@Nullable
	public SkinInfo skinInfo;
	@NonNull
	private SharedPreferences prefs;
	public Locale locale;
	public Locale defaultLocale = Locale.getDefault();

	/** Counter of theme and language changes. */
	private int changeCount = 0;

	@Override
	final public void onThemeChanged() {
		changeCount ++;
	}

	@Override
	final public int getLayoutId() {
		return changeCount;
	}

	/** Theme built for the current skin and its options. */
	@NonNull
	public Resources.Theme theme;

	/**
	 * Resources of the current {@link #skinInfo skin}.<p>
	 * Could be the base app resources
	 */
	@NonNull
	public Resources resources;

	protected AssetManager assets;
	@Nullable
	private String themePath;
	@Nullable
	private String themePak;
	/**
	 * Modification time of the skin APK at load, compared in onStart to detect a replaced file.
	 */
	private long skinLastModified;

	private ThemeListener listener;
	@NonNull
	public String langTag = "";

	public SkinnableThemeManager(Application context, @NonNull SharedPreferences prefs, ThemeListener listener) {
		super(context);
		// Base resources and theme are used until initTheme runs, so the getters never return
		// null.
		resources = UiUtils.assertNonNull(context.getBaseContext().getResources());

		theme = UiUtils.assertNonNull(context.getBaseContext().getTheme());

		this.prefs = prefs;
		this.listener = listener;
	}

	/**
	 * Reloads the skin if its file was changed or removed
	 */
	@Override
	public final void onStart() {
		if (!TextUtils.isEmpty(themePath)) {
			File file = new File(themePath);
			// A deleted APK fails exists(), and a reinstalled one changes lastModified; either
			// triggers a reload.
			if (!file.exists() || (file.lastModified() != skinLastModified)) {
				Log.w("SkinnableThemeManager", "Reloading skin");
				onThemeChanged();
				// force is true so applyThemeState rebuilds even though pak and id are unchanged.
				// The stored langTag is passed, so setLanguage sees no change.
				initThemeAndLang(themePak, themeId, langTag, true);
			}
		}
	}

	/**
	 * Recreates the theme for the current skin and notifies the listener
	 */
	@Override
	public final void onStop() {
		if (skinInfo != null) {
			// Rebuilt from the current resources so changed option and rating/counter prefs take
			// effect without reloading the skin.
			theme = createTheme(resources, themeId, skinInfo);
			if (listener != null) {
				listener.onThemeChanged(this, theme);
			}
		}
	}


	/** Applies the given theme with the language from prefs */
	public final void initTheme(@Nullable String themePak, int themeId) {
		initThemeAndLang(themePak, themeId, TypedPrefs.lang, true);
	}

	/**
	 * Loads the requested skin and applies it together with the language
	 *
	 * @param themePak pak (if empty use builtin theme)
	 * @param themeId resource id within a pak
	 */
	public final void initThemeAndLang(@Nullable String themePak, int themeId, @Nullable String langTag, boolean force) {
		try {
			// A null or empty pak selects the app's own skins.xml instead of another package.
			final boolean validPak = UiUtils.isNotEmpty(themePak);

			String requestedThemePath = null;
			AssetManager themeAsset = null;
			Resources r = null;
			SkinInfo resourceFoundSkinInfo = null;
			long lastModified = 0L;
			try {
				new SkinDiscovery();

				PackageManager pm = UiUtils.assertNonNull(app.getPackageManager());

				ArrayList<SkinInfo> skins = new ArrayList<>(10);

				ApplicationInfo appInfo;
				if (validPak) { // custom app selected -> use its skins.xml
					// An uninstalled package throws here; the Exception handler then falls back to
					// AppThemeNormal with no pak.
					appInfo = UiUtils.assertNonNull(pm.getApplicationInfo(themePak, PackageManager.GET_META_DATA));
					SkinDiscovery.findSkinsInApp(app, pm, appInfo, skins, 0);
				} else {
					appInfo = UiUtils.assertNonNull(app.getApplicationInfo());
					SkinDiscovery.parseSkinsXml(app, pm, appInfo, skins, R.xml.skins, 0);
				}

				// First skin whose resId equals themeId wins.
				for (SkinInfo skinInfo : skins) {
					if (skinInfo.resId == themeId) {
						resourceFoundSkinInfo = skinInfo;
						break;
					}
				}

				if (resourceFoundSkinInfo == null) {
					Log.e("SkinnableThemeManager", "initThemeAndLang failed to find skin resId=0x" + Integer.toHexString(themeId) + " pak=" + themePak + " in skin xml");
					// Passing id 0 with nulls hits the default branch in applyThemeState, so the
					// theme becomes AppThemeNormal. The finally block still sets the language.
					applyThemeState(null, null, null, 0, 0L, null, null, force);
					return;
				} else

				if (validPak) {
					// publicSourceDir is the skin package's APK path.
					File skinPath = new File(appInfo.publicSourceDir);
					if (skinPath.exists() && skinPath.isFile() && skinPath.canRead()) {
						Log.w("SkinnableThemeManager", "Loading skin=" + skinPath + " requestedSkinInfo=" + resourceFoundSkinInfo);

						AssetManager skinAssets = AssetManager.class.getConstructor().newInstance();

						ApplicationInfo baseInfo = app.getApplicationInfo();

						Method assetPathMethod = SkinnableThemeManager.assetPathMethod;
						if (assetPathMethod == null) {
							assetPathMethod = SkinnableThemeManager.assetPathMethod = skinAssets.getClass().getMethod("addAssetPath", String.class);
						}

						// addAssetPath returns 0 on failure. The app's own APK is added before the
						// skin APK, so both packages' resources resolve through one Resources.
						if ((Integer) assetPathMethod.invoke(skinAssets, baseInfo.sourceDir) == 0) {
							Log.w("SkinnableThemeManager", "failed to load built-in theme");
							// A null r makes applyThemeState fall back to base resources and a
							// built-in style.
							r = null;
						} else if ((Integer) assetPathMethod.invoke(skinAssets, skinPath.getPath()) == 0) {
							Log.w("SkinnableThemeManager", "failed to load skin " + skinPath);
							r = null;
						} else {
							Resources baseResources = app.getBaseContext().getResources();
							// Configuration and metrics are copied so later updateConfiguration
							// calls on the skin resources leave the base objects alone.
							Configuration config = new Configuration(baseResources.getConfiguration());

							DisplayMetrics dm = new DisplayMetrics();
							dm.setTo(baseResources.getDisplayMetrics());

							Resources skinResources = new Resources(skinAssets, dm, config);
							// Kept so onStart can compare against the file's current time.
							lastModified = skinPath.lastModified();
							r = skinResources;
							themeAsset = skinAssets;
							requestedThemePath = skinPath.getAbsolutePath();
						}
					} else {
						Log.w("SkinnableThemeManager", "Invalid skin file=" + skinPath);
						r = null;
						requestedThemePath = null;
					}
				}

				// For built-in skins requestedThemePath is still null, so applyThemeState keeps
				// the SkinInfo but keeps the id only if it is one of its listed cases.
				applyThemeState(resourceFoundSkinInfo, requestedThemePath, themePak, themeId, lastModified, themeAsset, r, force);
			} catch (Exception ex) {
				Log.e("SkinnableThemeManager", "initThemeAndLang FAIL requestedThemePath=" + requestedThemePath + " requestedThemePak=" + themePak + " requestedThemeId=0x" + Integer.toHexString(themeId), ex);
				// Any Exception resets to AppThemeNormal without a pak, still passing whatever
				// SkinInfo and resources were already built.
				applyThemeState(resourceFoundSkinInfo, null, null, R.style.AppThemeNormal, lastModified, themeAsset, r, force);
			} catch (Throwable t) {
				// Errors apply the best state reached, then propagate; the finally block still
				// runs setLanguage.
				applyThemeState(resourceFoundSkinInfo, null, themePak, themeId, lastModified, themeAsset, r, force);
				throw t;
			}
		} finally {
			// the lang is set in any case
			setLanguage(langTag);
		}
	}

	/**
	 * When either requestedSkinInfo, requestedThemePak or requestedThemePath is null, then requestedThemePak and requestedThemePath are reset to null
	 * and requestedThemeId falls back to a built-in theme
	 */
	private void applyThemeState(@Nullable SkinInfo requestedSkinInfo, @Nullable String requestedThemePath, @Nullable String requestedThemePak,
						int requestedThemeId, long requestedLastModified,
						@Nullable AssetManager assets, @Nullable Resources res,
						boolean force) {
		// A pak skin needs all three values; missing any one sends the state down the built-in
		// path.
		if ((requestedThemePath == null || requestedThemePak == null || requestedSkinInfo == null)) {
			// options of a pak skin name styles from that pak, so they are dropped with it
			if (requestedSkinInfo != null && !requestedSkinInfo.builtin) {
				requestedSkinInfo = null;
			}
			// built-in themes keep their id, any other id falls back to the default theme
			switch (requestedThemeId) {
				// Default falls through: an unknown id becomes AppThemeNormal and also clears path
				// and pak. For example, a pak id that failed to load ends up as AppThemeNormal
				// with pak null.
				default:
					requestedThemeId = R.style.AppThemeNormal;
				case 2131624251:
				case R.style.AppThemeNormal:
					requestedThemePath = null;
					requestedThemePak = null;
				break;
			}
		}

		if (force || (requestedThemeId != themeId) || !UiUtils.contentEquals(requestedThemePak, themePak)) {
			try {
				// Null resources mean the built-in theme, resolved from the base context.
				if (res == null) {
					res = UiUtils.assertNonNull(app.getBaseContext().getResources());
				}

				// The theme is built before any field is assigned, so if createTheme throws, the
				// previous state stays intact and the error is only logged.
				theme = createTheme(res, requestedThemeId, requestedSkinInfo);
				themeId = requestedThemeId;
				themePath = requestedThemePath;
				themePak = requestedThemePak;
				skinLastModified = requestedLastModified;
				skinInfo = requestedSkinInfo;
				this.assets = assets;
				resources = res;

				onThemeChanged();

				// Persisting pak and id lets the next initTheme restore this skin; commit is on
				// the TypedPrefsManager system service.
				TypedPrefs.theme_pak = themePak;
				TypedPrefs.theme_id = requestedThemeId;
				if (listener != null) {
					listener.onThemeChanged(this, theme);
				}

				TypedPrefsManager tpm = (TypedPrefsManager)app.getSystemService("TypedPrefsManager");
				tpm.commit();
			} catch (Throwable ex) {
				Log.w("SkinnableThemeManager", "", ex);
			}
		}
	}

	/**
	 * Create theme and apply all skin options to it
	 */
	@NonNull
	public final Theme createTheme(@NonNull Resources res, int requestedThemeId, @Nullable SkinInfo skinInfo) {
		Theme theme = res.newTheme();
		// Forced so the base style overrides whatever defaults newTheme carries.
		theme.applyStyle(requestedThemeId, true);

		if (skinInfo != null) {
			List<SkinOption> options = skinInfo.options;

			if ((options != null) && (options.size() > 0)) {
				String prefix = skinInfo.getPrefix();
				SharedPreferences prefs = this.prefs;

				for (SkinOption option : options) {
					if (option != null) {
						// Pref keys are namespaced per skin, e.g. prefix "p." and option key "k"
						// give "p.k".
						String prefsKey = prefix + option.key;
						if (option instanceof SkinSelect) {
							// A select option stores a style resource id directly; 0 means none is
							// applied.
							int styleId = prefs.getInt(prefsKey, ((SkinSelect) option).defaultValue);
							if (styleId != 0) {
								theme.applyStyle(styleId, true);
							}
						} else if (prefs.getBoolean(prefsKey, option.checkedByDefault)) {
							// An explicit style wins. Otherwise the attribute is resolved against
							// the theme built so far to find a style id.
							if (option.overlapStyle != 0) {
								theme.applyStyle(option.overlapStyle, true);
							} else if (option.overlapAttr != 0) {
								int styleId = UiUtils.resolveThemeResourceId(theme, option.overlapAttr);
								if (styleId != 0) {
									theme.applyStyle(styleId, true);
								} else {
									Log.e("SkinnableThemeManager", "createTheme bad style for option=" + option);
								}
							}
						}
					}
				}
			}
		}

		// rating and counter styles
		switch (UITypedPrefs.rating_type) {
			// Applied with force false, so these only fill attributes the skin and its options
			// left unset. Type 0 adds nothing, 2 uses the short style and any other value uses
			// half-star.
			case 0:
				break;
			case 2:{
				int styleId = UiUtils.resolveThemeResourceId(theme, R.attr.ratingStyleShort);
				if (styleId != 0) {
					theme.applyStyle(styleId, false);
				}
				break;
			}
			default:{
				int styleId = UiUtils.resolveThemeResourceId(theme, R.attr.ratingStyleHalfStar);
				if (styleId != 0) {
					theme.applyStyle(styleId, false);
				}
				break;
			}
		}
		if (UITypedPrefs.show_counter) {
			// The attribute is resolved after the skin options, so the skin chooses which
			// long-footer style is used.
			int styleId = UiUtils.resolveThemeResourceId(theme, R.attr.footerProgressStyleLong);
			if (styleId != 0) {
				theme.applyStyle(styleId, false);
			}
		}

		return theme;
	}

	@Override
	public final int getThemeId() {
		return themeId;
	}

	@Override
	@NonNull
	final public Resources getResources() {
		return resources;
	}

	@Override
	@NonNull
	final public Resources.Theme getTheme2() {
		return theme;
	}

	/**
	 * Updates the language of the base and skin resources
	 */
	public final void setLanguage(@Nullable String langTag) {
		// Null is treated like "", which restores the locale captured at construction.
		if (langTag == null) {
			langTag = "";
		}

		if (!UiUtils.contentEquals(langTag, this.langTag)) {
			// Bumps the counter only on a real change.
			if (!(UiUtils.isNullOrEmpty(langTag) && UiUtils.isNullOrEmpty(this.langTag))) {
				onThemeChanged();
			}
		}
		this.langTag = langTag;

		final Resources bres = app.getBaseContext().getResources();
		if (bres == null) {
			Log.w("SkinnableThemeManager", "getBaseResources is null", new Exception());
			return;
		}

		final Configuration configuration = bres.getConfiguration();

		final Resources res = resources;

		final Locale locale;
		if (!"".equals(langTag)) {
			// An existing Locale is reused when its toString matches ignoring case. "pt_BR" has
			// '_' at index 2 and length 5, so it gives Locale("pt","BR"); "de" gives Locale("de").
			if (this.locale == null || !this.locale.toString().equalsIgnoreCase(langTag)) {
				if (langTag.length() > 3 && langTag.charAt(2) == '_') {
					this.locale = new Locale(langTag.substring(0, 2), langTag.substring(3, langTag.length()));
				} else {
					this.locale = new Locale(langTag);
				}
			}
			locale = this.locale;
		} else {
			locale = defaultLocale;
			this.locale = null;
		}
		// Also changes the process-wide default Locale, not just the resources.
		Locale.setDefault(locale);
		configuration.locale = locale;

		//noinspection deprecation
		bres.updateConfiguration(configuration, bres.getDisplayMetrics());

		// A pak skin has its own Resources, so it needs the same locale, updated with its own
		// metrics.
		if (bres != res) {
			final Configuration skinConfiguration = res.getConfiguration();
			final DisplayMetrics metrics = res.getDisplayMetrics();
			skinConfiguration.locale = locale;
			//noinspection deprecation
			res.updateConfiguration(skinConfiguration, metrics);
		}
	}
}
