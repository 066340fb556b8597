/*
 * On click, resets a preference resource to its defaults through the restore-defaults helper, with
 * ResetDefaultsRunnable as the callback.
 */
package unnamed;

import android.preference.Preference;

final class ResetDefaultsListener implements Preference.OnPreferenceClickListener {
	final RestoreDefaultsSettingsHelper helper;

	ResetDefaultsListener(RestoreDefaultsSettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		this.helper.resetToDefaults(2131099651, null, new ResetDefaultsRunnable(this));
		return true;
	}
}
