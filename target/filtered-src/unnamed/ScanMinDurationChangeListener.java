package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

final class ScanMinDurationChangeListener implements Preference.OnPreferenceChangeListener {
	final SettingsHelperFoldersLibrary settingsHelper;
	ScanMinDurationChangeListener(SettingsHelperFoldersLibrary settingsHelperFoldersLibrary) {
		settingsHelper = settingsHelperFoldersLibrary;
	}

	/**
	 * Any change to the minimum track duration starts a fast rescan. Returning true lets the new
	 * value be stored.
	 */
	@Override public final boolean onPreferenceChange(Preference scan_min_track_duration, Object newValue) {
		ScanDispatcherService.scanDirsFast(settingsHelper.settingsActivity, "pref scan_min_track_duration", false, false);
		return true;
	}
}
