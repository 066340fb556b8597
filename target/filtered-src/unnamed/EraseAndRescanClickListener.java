package unnamed;

import android.preference.Preference;
import android.text.Html;

import com.lanvobex.audioplayer.R;

final class EraseAndRescanClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperFoldersLibrary settingsHelper;
	EraseAndRescanClickListener(SettingsHelperFoldersLibrary settingsHelperFoldersLibrary) {
		settingsHelper = settingsHelperFoldersLibrary;
	}
	/**
	 * Asks for confirmation first. The scan starts only from EraseConfirmRunnable on the positive
	 * button. The description string is parsed as HTML.
	 */
	@Override public final boolean onPreferenceClick(Preference erase_and_rescan) {
		settingsHelper.showDialog(settingsHelper.settingsActivity.getString(R.string.erase_and_rescan), Html.fromHtml(settingsHelper.settingsActivity.getString(R.string.erase_and_rescan_descr)),
				settingsHelper.settingsActivity.getString(R.string.yes), settingsHelper.settingsActivity.getString(2131230901), new EraseConfirmRunnable(this));
		return true;
	}
}
