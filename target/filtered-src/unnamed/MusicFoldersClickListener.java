package unnamed;

import android.preference.Preference;

final class MusicFoldersClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperFoldersLibrary settingsHelper;
	MusicFoldersClickListener(SettingsHelperFoldersLibrary settingsHelperFoldersLibrary) {
		settingsHelper = settingsHelperFoldersLibrary;
	}
	/**
	 * Opens the music folders screen. Returning false leaves the click unconsumed, so default
	 * handling still runs.
	 */
	@Override public final boolean onPreferenceClick(Preference music_folders_button) {
		settingsHelper.openMusicFolders();
		return false;
	}
}
