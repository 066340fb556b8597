/*
 * Builds the theme picker: skin descriptions come from a bundled XML list and from installed
 * packages, and each becomes a radio preference in one of three groups (built-in, enabled
 * third-party, disabled third-party). The current theme id and package, read from the
 * application-wide theme service, decide which radio starts checked. Selecting a radio applies
 * that skin through the same service. For two fixed built-in ids it also updates the settings
 * screen's own theme and relaunches the activity. After the loop, empty third-party groups get a
 * placeholder or are removed.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.lanvobex.audioplayer.preference.RawTextPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsFragment;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.Skin3rdPartyRadioPreference;
import com.lanvobex.audioplayer.preference.SkinRadioPreference;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ThemeListSettingsHelper extends SettingsHelperBase {

	private Preference pendingPreference;

	public ThemeListSettingsHelper(@NonNull SettingsActivity activity_, @NonNull PreferenceHost host_,
			int prefsXmlId, @Nullable Bundle savedInstanceState) {
		super(activity_, host_, prefsXmlId, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		// The three group keys must exist in the inflated preference XML, because addPreference
		// and getPreferenceCount are later called on these groups without null checks.
		PreferenceGroup list = (PreferenceGroup)host.findPreference("theme_list");
		PreferenceGroup list3rdParty = (PreferenceGroup)host.findPreference("theme_list_3rdparty");
		PreferenceGroup list3rdPartyDisabled = (PreferenceGroup)host.findPreference("theme_list_3rdparty_disabled");

		final common.ThemeManager themeManager = (common.ThemeManager)settingsActivity.getApplication().getSystemService("__ThemeManager");
		// A skin is identified by both its theme id and its container package, and both must match
		// for its radio to start checked.
		final int resId = themeManager.themeId;
		final String pak = themeManager.skinPackage;

		final ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>(20);
		final SettingsActivity activity = settingsActivity;
		final PackageManager pm = UiUtils.assertNonNull(activity.getPackageManager());
		new SkinDiscovery();
		System.nanoTime();
		final ApplicationInfo info = UiUtils.assertNonNull(activity.getApplicationInfo());

		// Skins from the bundled list are appended first and installed ones after, so rows appear
		// in that discovery order within each group.
		SkinDiscovery.parseSkinsXml(activity, pm, info, skins, R.xml.skins, 1);
		SkinDiscovery.loadInstalledSkins(activity, skins);

		// Enabled third-party radios open this fragment class with "target" set to the theme
		// options screen and the skin's "pak" and "resId" as extras, which the detail screen reads
		// back as its arguments.
		final String name3rdPartySettingsFragment = SettingsFragment.class.getCanonicalName();

		for(int i = 0; i < skins.size(); i++) {
			final SkinInfo skin = skins.get(i);

			SkinRadioPreference pref;
			PreferenceGroup g;
			// The builtin flag is checked first, so a built-in skin always goes to the first
			// group; only non-built-in skins are split by the disabled flag, and disabled ones get
			// no target fragment or extras.
			if(skin.builtin) {
				pref = new SkinRadioPreference(activity);
				g = list;
			} else {
				if(skin.disabled) {
					pref = new Skin3rdPartyRadioPreference(activity);
					g = list3rdPartyDisabled;
				} else {
					Skin3rdPartyRadioPreference pref_ = new Skin3rdPartyRadioPreference(activity);
					pref = pref_;
					pref_.setTargetFragment(name3rdPartySettingsFragment);
					Bundle b = pref_.getExtras();
					b.putString("target", "ui_theme_opts");

					b.putString("pak", skin.container);
					b.putInt("resId", skin.resId);

					g = list3rdParty;
				}
			}

			g.addPreference(pref);
			pref.addGroup(preferenceScreen);
			pref.setPersistent(false);
			pref.setChecked((resId == skin.resId) && UiUtils.contentEquals(pak, skin.container));

			pref.bindSettings(skin);

			// The anonymous listener captures this iteration's skin, so each radio applies its own
			// skin. A skin whose resId is 0 accepts the change without applying anything.
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public final boolean onPreferenceChange(Preference pref, Object newValue) {
					String pak = skin.container;
					int resId = skin.resId;
					if(resId == 0) {
						return true;
					}

					((common.ThemeManager)activity.getApplication().
								getSystemService("__ThemeManager")).initTheme(pak, resId);

					// Only two fixed built-in ids map to a settings theme value (2 or 0), and
					// every other skin leaves settings_theme alone. When the mapped value differs
					// from the stored one, it is stored and committed, and the activity is
					// relaunched with its own intent and no transition. For example, picking the
					// first id while settings_theme is 0 sets it to 2 and restarts; picking it
					// again does nothing because the value already matches.
					if(skin.builtin) {
						int settings_theme_id = -1;

						if(resId == 2131624251) {
							settings_theme_id = 2;
						} else if(resId == 2131624287) {
							settings_theme_id = 0;
						}

						if(settings_theme_id != -1) {
							if(settings_theme_id != TypedPrefs.settings_theme) {
								TypedPrefs.settings_theme = settings_theme_id;
								((TypedPrefsManager)settingsActivity.getApplication().getSystemService("TypedPrefsManager")).commit();
								final Intent i = settingsActivity.getIntent();
								settingsActivity.finish();
								settingsActivity.startActivity(i);
								settingsActivity.overridePendingTransition(0, 0); // Disable activity transition
							}
						}
					}

					return true;
				}
			});
		}

		// When no enabled third-party skin was added, a text row with a fixed message fills the
		// group. An empty disabled group is instead removed from the screen.
		if(list3rdParty.getPreferenceCount() == 0) {
			RawTextPreference pref = new RawTextPreference(activity);
			pref.setSummary(2131231657);
			list3rdParty.addPreference(pref);
		}

		if(list3rdPartyDisabled.getPreferenceCount() == 0) {
			preferenceScreen.removePreference(list3rdPartyDisabled);
		}

		pendingPreference = null;
	}

}
