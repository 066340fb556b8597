package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.lanvobex.audioplayer.dialogs.ChangelogActivity;

final class ChangelogClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperGeneral settingsHelper;
	ChangelogClickListener(SettingsHelperGeneral settingsHelperGeneral) {
		settingsHelper = settingsHelperGeneral;
	}
	/**
	 * Tapping the version row opens the changelog. Returning true consumes the click.
	 */
	@Override public final boolean onPreferenceClick(Preference about_version) {
		Intent intent = new Intent(settingsHelper.settingsActivity, ChangelogActivity.class);
		settingsHelper.settingsActivity.startActivity(intent);
		return true;
	}
}
