package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.lanvobex.audioplayer.dialogs.AutoFindDialogActivity;

final class AutoFindClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperFoldersLibrary settingsHelper;
	AutoFindClickListener(SettingsHelperFoldersLibrary settingsHelperFoldersLibrary) {
		settingsHelper = settingsHelperFoldersLibrary;
	}
	/**
	 * Opens the auto-find dialog activity. Returning true consumes the click, so no default
	 * preference handling follows.
	 */
	@Override public final boolean onPreferenceClick(Preference auto_find_button) {
		Intent intent = new Intent(settingsHelper.settingsActivity, AutoFindDialogActivity.class);
		settingsHelper.settingsActivity.startActivity(intent);
		return true;
	}
}
