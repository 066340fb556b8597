package unnamed;

import com.lanvobex.audioplayer.R;

final class RestoreDefaultsClickListener implements android.preference.Preference.OnPreferenceClickListener {

    final EqualizerSettings owner;

    RestoreDefaultsClickListener(EqualizerSettings settings) {
        this.owner = settings;
    }

    @Override
    public final boolean onPreferenceClick(android.preference.Preference preference) {
        // Restores the values declared in the equalizer settings layout. The reset itself happens
        // inside resetToDefaults.
        this.owner.resetToDefaults(R.xml.settings_equalizer, null, new RestoreDefaultsConfirmTask(this));
        return true;
    }
}
