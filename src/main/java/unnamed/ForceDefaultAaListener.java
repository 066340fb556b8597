/*
 * Posts the shared album art bus message whenever aa_force_default changes, and accepts the new
 * value whatever it is.
 */
package unnamed;

import android.preference.Preference;

final class ForceDefaultAaListener implements Preference.OnPreferenceChangeListener {
	final AlbumArtSettingsHelper helper;

	ForceDefaultAaListener(AlbumArtSettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object o) {
		MessageBus.MessageBusHelper.getBus(this.helper.settingsActivity, 2131558748).postAsync(2131558460, 0, 0, null);
		return true;
	}
}
