package unnamed;

import android.preference.Preference;

final class RestoreDefaultsListener implements Preference.OnPreferenceClickListener {
	final AlbumArtSettingsHelper helper;

	RestoreDefaultsListener(AlbumArtSettingsHelper s) {
		this.helper = s;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// Resets this screen's values. RestoreDefaultsRunnable then notifies the bus.
		this.helper.resetToDefaults(2131099648, null, new RestoreDefaultsRunnable(this));
		return true;
	}
}
