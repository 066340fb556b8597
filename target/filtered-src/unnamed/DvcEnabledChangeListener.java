package unnamed;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

final class DvcEnabledChangeListener implements android.preference.Preference.OnPreferenceChangeListener {

    final EqualizerSettings owner;

    DvcEnabledChangeListener(EqualizerSettings settings) {
        this.owner = settings;
    }

    @Override
    public final boolean onPreferenceChange(android.preference.Preference preference, Object obj) {
        // Switching on from off needs confirmation. Returning false keeps it off until
        // DvcEnableConfirmTask checks it. Switching off is accepted at once.
        if (!TypedPrefs.dvc_enabled) {
            this.owner.showDialog(this.owner.settingsActivity.getString(R.string.settings_dvc_enabled_label),
                    this.owner.settingsActivity.getString(R.string.dvc_enable_warning),
                    this.owner.settingsActivity.getString(R.string.ok),
                    this.owner.settingsActivity.getString(2131231050),
                    new DvcEnableConfirmTask(this));
            return false;
        }
        // Both directions end with the restart notice.
        this.owner.onDvcEnabled();
        return true;
    }
}
