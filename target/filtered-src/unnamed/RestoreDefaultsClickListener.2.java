package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;

final class RestoreDefaultsClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperHeadset settingsHelper;
	RestoreDefaultsClickListener(SettingsHelperHeadset settingsHelperHeadset) {
		settingsHelper = settingsHelperHeadset;
	}
	/**
	 * Resets the headset controls screen to its XML defaults. The callback passed in does nothing.
	 */
	@Override public final boolean onPreferenceClick(Preference preference) {
		settingsHelper.resetToDefaults(R.xml.settings_headset_controls, null, new RestoreDefaultsRunnable(this));
		return true;
	}
}
