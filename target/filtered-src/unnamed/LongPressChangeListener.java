package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;

final class LongPressChangeListener implements Preference.OnPreferenceChangeListener {
	final SettingsHelperHeadset settingsHelper;
	LongPressChangeListener(SettingsHelperHeadset settingsHelperHeadset) {
		settingsHelper = settingsHelperHeadset;
	}

	/**
	 * Turning it on shows a warning alert. The change is accepted in both directions.
	 */
	@Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
		Boolean val = (Boolean) newValue;
		if( val ) {
			TextAlertDialogActivity.showAlertRes(settingsHelper.settingsActivity, R.string.xperia_long_press_descr, R.string.warning);
		}
		return true;
	}
}
