package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

final class RescanFoldersClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperFoldersLibrary settingsHelper;
	RescanFoldersClickListener(SettingsHelperFoldersLibrary settingsHelperFoldersLibrary) {
		settingsHelper = settingsHelperFoldersLibrary;
	}
	/**
	 * Starts a fast folder rescan labelled with its source. Returning true marks the click as
	 * handled.
	 */
	@Override public final boolean onPreferenceClick(Preference rescanfolders) {
		ScanDispatcherService.scanDirsFast(settingsHelper.settingsActivity, "pref rescan_folders", false, false);
		return true;
	}
}
