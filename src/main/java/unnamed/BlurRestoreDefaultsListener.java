/*
 * On click, resets the preferences in R.xml.general to their defaults through the blur helper, and
 * passes a runnable that posts to the main bus as the callback.
 */
package unnamed;

import android.preference.Preference;

final class BlurRestoreDefaultsListener implements Preference.OnPreferenceClickListener {
	final BlurSettingsHelper helper;

	BlurRestoreDefaultsListener(BlurSettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		this.helper.resetToDefaults(R.xml.general, null, new BlurRestoreDefaultsRunnable(this));
		return true;
	}
}
