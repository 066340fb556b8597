package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class BuySettings extends PurchaseSettingsHelper {

    public BuySettings(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost host, int resId, @Nullable Bundle savedInstanceState) {
        super(settingsActivity, host, resId, savedInstanceState);
        // The license is checked only on first creation, not when the screen is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            ((Application) settingsActivity.getApplication()).checkLicense(settingsActivity);
        }
    }

    @Override
    protected final void populatePreferences() {
        String string = this.settingsActivity.getString(R.string.buy_app_title);
        this.settingsActivity.setTitle(string);
        Preference preference = this.host.findPreference("buy_from_play");
        setPreferenceIcon(preference, 1);
        preference.setOnPreferenceClickListener(new BuyFromPlayClickListener(this));

        preference = this.host.findPreference("buy_from_website");
        setPreferenceIcon(preference, 2);
        preference.setOnPreferenceClickListener(new BuyFromWebsiteClickListener(this));

        // Runs last, after both purchase entries have their icons and click listeners.
        refreshPreferences();
    }
}
