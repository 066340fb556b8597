/*
 * Shows an informational dialog when the HD download switch is clicked on, and nothing when it is
 * clicked off.
 */
package unnamed;

import android.preference.Preference;
import android.preference.TwoStatePreference;

final class DownloadHdListener implements Preference.OnPreferenceClickListener {
	final AlbumArtSettingsHelper helper;

	DownloadHdListener(AlbumArtSettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// Preference runs its own onClick, which toggles the switch, before calling this listener.
		// So isChecked gives the state after the click.
		if (((TwoStatePreference)preference).isChecked()) {
			AlertDialogWrapper.Builder b = new AlertDialogWrapper.Builder(this.helper.settingsActivity);
			b.setTitle(2131231246);
			b.setMessage(2131231248);
			b.setPositiveButton(2131230901, null);
			b.show();
		}
		return true;
	}
}
