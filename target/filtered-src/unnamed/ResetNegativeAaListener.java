package unnamed;

import android.preference.Preference;

final class ResetNegativeAaListener implements Preference.OnPreferenceClickListener {
	final AlbumArtSettingsHelper helper;

	ResetNegativeAaListener(AlbumArtSettingsHelper s) {
		this.helper = s;
	}

	/**
	 * Only asks for confirmation. The reset is posted from ResetNegativeAaConfirmListener, so
	 * pressing the negative button changes nothing.
	 */
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		AlertDialogWrapper.Builder b = new AlertDialogWrapper.Builder(this.helper.settingsActivity);
		b.setTitle(2131231678);
		b.setMessage(2131231680);
		b.setDismissOnPositive();
		b.setPositiveButton(2131230901, new ResetNegativeAaConfirmListener(this));
		b.setNegativeButton(2131230853, null);
		b.show();
		return true;
	}
}
