/*
 * Opens the album art helper's clear-cache confirmation dialog on click, and reports the click as
 * handled.
 */
package unnamed;

import android.preference.Preference;

final class ClearAaCacheListener implements Preference.OnPreferenceClickListener {
	final AlbumArtSettingsHelper helper;

	ClearAaCacheListener(AlbumArtSettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		this.helper.showClearCacheDialog();
		return true;
	}
}
