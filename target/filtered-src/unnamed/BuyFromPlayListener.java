package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;

final class BuyFromPlayListener implements Preference.OnPreferenceClickListener {
	final BuySettingsHelper helper;

	BuyFromPlayListener(BuySettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// The strings and dialog use the activity held by resultHandler.
		SettingsActivityHolder act = this.helper.settingsActivity.resultHandler;
		Bundle params = new Bundle();
		// params carries the store number and one button with ID 2 to TextAlertDialogActivity.
		params.putInt("store", 1);
		TextAlertDialogActivity.putButton(params, act.settingsActivity.getString(2131231233), 2);
		TextAlertDialogActivity.showAlertForResult(act.settingsActivity, act.settingsActivity.getString(2131231230), act.settingsActivity.getString(2131231231), params);
		return true;
	}
}
