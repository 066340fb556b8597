package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.preference.SettingsActivity;

import java.util.Locale;

final class GetSupportListener implements Preference.OnPreferenceClickListener {
	final BuySettingsHelper helper;

	GetSupportListener(BuySettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		SettingsActivity activity = this.helper.settingsActivity;
		// Only the language code is compared, so every Russian locale, whatever its region, gets
		// 50054; all others get 50053.
		if ("ru".equals(Locale.getDefault().getLanguage())) {
			UserVoiceHelper.openCategoryPortal(activity, 50054);
		} else {
			UserVoiceHelper.openCategoryPortal(activity, 50053);
		}
		return true;
	}
}
