/*
 * Shows the options screen for a single skin: it finds the skin named by a package and theme id,
 * shows it as one checkable preference, and turns the theme on or off from that preference. The
 * package and id come from the fragment arguments and otherwise from the activity intent extras. A
 * missing identifier, an unknown package or an absent skin logs an error and closes the screen
 * through removeAllAndFinish. Checking applies the skin through the theme service; unchecking
 * resets to a fixed theme id with a null package.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.SkinPlainPreference;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ThemeOptionsDetailHelper extends SettingsHelperBase {

	public ThemeOptionsDetailHelper(@NonNull SettingsActivity activity_, @NonNull PreferenceHost host_,
			int prefsXmlId_, @Nullable Bundle savedInstanceState) {
		super(activity_, host_, prefsXmlId_, savedInstanceState);
	}
	@Override
	protected final void populatePreferences() {
		// The host must supply an arguments Bundle, since getString is called on it directly.
		final Bundle args = host.getArguments();

		String pak = args.getString("pak");
		int resId = args.getInt("resId");

		// Fall back to the activity intent when the arguments don't name a theme
		if(UiUtils.isNullOrEmpty(pak) || resId == 0) {
			// A null or empty package or a zero id counts as missing. The intent uses its own
			// extra names, "theme_pak" and "theme_id", and its id defaults to 0.
			final Intent i = owner.getIntent();
			pak = i.getStringExtra("theme_pak");
			resId = i.getIntExtra("theme_id", 0);

			if(UiUtils.isNullOrEmpty(pak) || resId == 0) {
				Log.e("SettingsHelperUiThemeOpts", "setup FAIL pak=" + pak + " resId=0x" + Integer.toHexString(resId));

				removeAllAndFinish();
				return;
			}
		}
		final SettingsActivity activity = settingsActivity;
		final PackageManager pm = UiUtils.assertNonNull(activity.getPackageManager());
		final ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>(20);
		new SkinDiscovery();
		final ApplicationInfo info;
		try {
			// NameNotFoundException is thrown when no package by that name is installed, and the
			// screen is closed instead of shown.
			info = UiUtils.assertNonNull(pm.getApplicationInfo(pak, PackageManager.GET_META_DATA));
		} catch(PackageManager.NameNotFoundException e) {
			Log.e("SettingsHelperUiThemeOpts", "", e);
			removeAllAndFinish();
			return;
		}

		SkinDiscovery.findSkinsInApp(activity, pm, info, skins, 1);
		SkinInfo skin = null;
		// Searches by id only, among the skins of this one package. skin is reset to null after
		// each mismatch, so it is non-null after the loop only on a match. For example, with skin
		// ids A and B and resId B, A is cleared and B breaks out.
		for(int i = 0; i < skins.size(); i++) {
			skin = skins.get(i);
			if(skin.resId == resId) {
				break;
			}
			skin = null;
		}

		if(skin == null) {
			Log.e("SettingsHelperUiThemeOpts", "setup FAIL !item pak=" + pak + " resId=0x" + Integer.toHexString(resId));

			removeAllAndFinish();
			return;
		}

		SkinPlainPreference pref = new SkinPlainPreference(settingsActivity);
		preferenceScreen.addPreference(pref);
		pref.setPersistent(false);

		final SkinInfo finalSkin = skin;
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public final boolean onPreferenceChange(Preference pref, Object newValue) {
				final common.ThemeManager skinManager = (common.ThemeManager)settingsActivity.getApplicationContext().getSystemService("__ThemeManager");

				// newValue carries the preference's new checked state as a Boolean and is unboxed
				// here.
				if((Boolean)newValue) {  // Enabled
					skinManager.initTheme(finalSkin.container, finalSkin.resId);
				} else {  // Disabled
					skinManager.initTheme(null, 2131624287);
				}

				return true;
			}
		});

		pref.bindSettings(skin);
		// The initial state comes from the stored TypedPrefs theme values, not from the theme
		// service. setChecked does not call the change listener, so setting it here does not
		// reapply the theme.
		pref.setChecked((TypedPrefs.theme_id == skin.resId) && UiUtils.contentEquals(TypedPrefs.theme_pak, skin.container));
	}
}
