/*
 * Posts a message on the player command bus whenever aa_hi_res_for_apis changes, rather than the
 * album art bus message the other album art listeners use.
 */
package unnamed;

import android.preference.Preference;

final class HiResForApisListener implements Preference.OnPreferenceChangeListener {
	final AlbumArtSettingsHelper helper;

	HiResForApisListener(AlbumArtSettingsHelper s) {
		this.helper = s;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object o) {
		MessageBus.MessageBusHelper.getBus(this.helper.settingsActivity, R.id.bus_player_cmd).postAsync(2131558918, 0, 0, null);
		return true;
	}
}
