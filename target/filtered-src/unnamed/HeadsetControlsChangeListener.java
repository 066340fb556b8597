package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;

final class HeadsetControlsChangeListener implements Preference.OnPreferenceChangeListener {
	final SettingsHelperHeadset settingsHelper;
	HeadsetControlsChangeListener(SettingsHelperHeadset settingsHelperHeadset) {
		settingsHelper = settingsHelperHeadset;
	}

	/**
	 * newValue must be an Integer. Value 2 brings up a warning alert, and every value, 2 included,
	 * is still accepted.
	 */
	@Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
		Integer val = (Integer) newValue;
		if( val == 2 ) {
			TextAlertDialogActivity.showAlertRes(settingsHelper.settingsActivity, R.string.xperia_headset_controls_descr, R.string.warning);
		}
		return true;
	}
}
