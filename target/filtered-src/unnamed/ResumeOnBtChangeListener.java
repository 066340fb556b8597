package unnamed;

import android.preference.Preference;

final class ResumeOnBtChangeListener implements Preference.OnPreferenceChangeListener {
	final SettingsHelperHeadset settingsHelper;
	ResumeOnBtChangeListener(SettingsHelperHeadset settingsHelperHeadset) {
		settingsHelper = settingsHelperHeadset;
	}
	/**
	 * Shows the info dialog only when the switch is turned on; the value is accepted either way.
	 */
	@Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
		Boolean enable = (Boolean) newValue;
		if( enable ) {
			settingsHelper.showInfoDialog();
		}
		return true;
	}
}
