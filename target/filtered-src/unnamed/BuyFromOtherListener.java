package unnamed;

import android.preference.Preference;

final class BuyFromOtherListener implements Preference.OnPreferenceClickListener {
	final BuySettingsHelper helper;

	BuyFromOtherListener(BuySettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		SettingsActivityHolder act = this.helper.settingsActivity.resultHandler;
		// Information only: there is just a negative button with no handler, so nothing beyond
		// closing happens.
		AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(act.settingsActivity);
		ad.setTitle(2131231218);
		ad.setMessage(2131231243);
		ad.setNegativeButton(2131230902, null);
		ad.show();
		return true;
	}
}
