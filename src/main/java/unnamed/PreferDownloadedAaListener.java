/*
 * Posts the shared album art bus message whenever prefer_downloaded_aa changes, and accepts the
 * new value whatever it is.
 */
package unnamed;

import android.preference.Preference;

final class PreferDownloadedAaListener implements Preference.OnPreferenceChangeListener {
	final AlbumArtSettingsHelper helper;

	PreferDownloadedAaListener(AlbumArtSettingsHelper s) {
		this.helper = s;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object o) {
		MessageBus.MessageBusHelper.getBus(this.helper.settingsActivity, 2131558748).postAsync(2131558460, 0, 0, null);
		return true;
	}
}
