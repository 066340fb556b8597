/*
 * Sets up the purchase screen. It sets the activity title, binds the store, other-purchase and
 * support entries to their listeners, and removes the website entry.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class BuySettingsHelper extends PurchaseSettingsHelper {

	public BuySettingsHelper(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int preferencesId, @Nullable Bundle savedInstanceState) {
		super(activity, preferenceHost, preferencesId, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		String title = this.settingsActivity.getString(2131231230);
		this.settingsActivity.setTitle(title);
		Preference play = this.preferenceScreen.findPreference("buy_from_play");
		setPreferenceIcon(play, 1);
		play.setOnPreferenceClickListener(new BuyFromPlayListener(this));
		Preference website = this.preferenceScreen.findPreference("buy_from_website");
		// The website entry is taken off the screen here, so a later findPreference for
		// buy_from_website on this screen returns null.
		this.preferenceScreen.removePreference(website);
		this.preferenceScreen.findPreference("buy_from_other").setOnPreferenceClickListener(new BuyFromOtherListener(this));
		// refreshPreferences is inherited from PurchaseSettingsHelper and runs after the store and
		// other-purchase entries are set up.
		refreshPreferences();
		this.preferenceScreen.findPreference("get_support").setOnPreferenceClickListener(new GetSupportListener(this));
	}
}
