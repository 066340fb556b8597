/*
 * Sets up the general settings screen. The version entry shows the app's version name plus a
 * marker chosen by comparing the build variant with the expected one, and a click on it opens the
 * changelog. The site entry is removed if present. The license entry is removed in a non-full
 * version, and otherwise gets a summary that names the store. The logo preference is kept in a
 * field that onDestroy clears before the base class tears down.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.PowerampLogoPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SettingsHelperGeneral extends SettingsHelperBase {
	public SettingsHelperGeneral(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int i, @Nullable Bundle bundle) {
		super(activity, preferenceHost, i, bundle);
	}

	protected PowerampLogoPreference logoPreference;

	@Override public final void onResume() {
		super.onResume();
	}

	@Override public final void onPause() {
		super.onPause();
	}

	@Override public final void onDestroy() {
		if( logoPreference != null ) {
			logoPreference = null;
		}
		super.onDestroy();
	}

	PreferenceCategory category;
	@Override protected final void populatePreferences() {
		// about
		Preference preference = preferenceScreen.findPreference("about_version");
		// A failure to read the package info is logged and leaves the summary unset. The click
		// listener is attached in either case.
		try {
			PackageInfo packageInfo = settingsActivity.getPackageManager().getPackageInfo(settingsActivity.getPackageName(), 0);
			// The summary reads versionName followed by the marker in parentheses. One marker
			// string is used when the variant differs from the expected one, and the other when
			// they match.
			preference.setSummary(packageInfo.versionName + " (" + ((Application.buildVariant != Application.expectedVariant) ? settingsActivity.getString(R.string.side_s_) : settingsActivity.getString(R.string.side_g_)) + ")");
		} catch (Exception e) {
			Log.e("SettingsHelperGeneral", "error getting package info");
			e.printStackTrace();
		}
		preference.setOnPreferenceClickListener(new ChangelogClickListener(this));

		// visit site
		preference = preferenceScreen.findPreference("visit_site_about");
		// The null check lets a layout without this key pass.
		if( preference != null ) {
			preferenceScreen.removePreference(preference);
		}
		// license
		preference = preferenceScreen.findPreference("license_verified_general");
		// In the full-version branch setSummary is called on the result directly, so the key must
		// be present there.
		if( !Application.isFullVersion() ) {
			if( category != null ) {
				category.removePreference(preference);
			} else {
				preferenceScreen.removePreference(preference);
			}
		} else {
			// The int stored under key s is mapped to a store name, and 0 is used when nothing is
			// stored.
			String s = Application.getStoreName(((Application) settingsActivity.getApplication()).prefs.getInt("s", 0));
			String luaeDbg = null;
			// Extra text is added only when the build variant differs from the expected one. In
			// every other case luaeDbg ends up empty and the summary is the license line alone.
			if( Application.buildVariant != Application.expectedVariant ) {
				String luae = ((Application) settingsActivity.getApplication()).prefs.getString("luae", null);
				// Values of six characters or fewer add nothing. Longer values keep their first
				// two characters and everything from index 6 on, so abcdefghij becomes ab****ghij.
				if( luae != null && luae.length() > 6 ) {
					// mask the middle part of the value
					luaeDbg = luae.substring(0, 2) + "****" + luae.substring(6);
					// The newline puts the masked value on its own line under the license text.
					luaeDbg = "\n" + luaeDbg;
				} else {
					luaeDbg = "";
				}
			} else {
				luaeDbg = "";
			}
			preference.setSummary(settingsActivity.getString(R.string.license_verified_, s) + luaeDbg);
		}
		preference = preferenceScreen.findPreference("poweramp_logo");
		// instanceof also excludes null, so the field keeps its old value if the key is missing or
		// has another type.
		if( preference instanceof PowerampLogoPreference ) {
			logoPreference = (PowerampLogoPreference) preference;
		}
	}
}
