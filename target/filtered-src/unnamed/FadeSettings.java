package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Fade and crossfade options. Changing any of them, or restoring defaults, leads to the restart
 * prompt.
 */
public final class FadeSettings extends SettingsHelperBase {

    public FadeSettings(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost host,
                        int resId, @Nullable Bundle savedInstanceState) {
        super(settingsActivity, host, resId, savedInstanceState);
    }

    @Override
    protected final void populatePreferences() {
        // All seven fade keys share restartPromptListener. A new fade option needs this same
        // listener, or changing it will not prompt for a restart.
        Preference preference = this.host.findPreference("fade_seek_ms");
        preference.setOnPreferenceChangeListener(this.restartPromptListener);
        preference = this.host.findPreference("fade_short_ms");
        preference.setOnPreferenceChangeListener(this.restartPromptListener);
        preference = this.host.findPreference("crossfade_length_ms");
        preference.setOnPreferenceChangeListener(this.restartPromptListener);
        preference = this.host.findPreference("crossfade_auto_advance");
        preference.setOnPreferenceChangeListener(this.restartPromptListener);
        preference = this.host.findPreference("fade_manual_advance");
        preference.setOnPreferenceChangeListener(this.restartPromptListener);
        preference = this.host.findPreference("fade_play_pause");
        preference.setOnPreferenceChangeListener(this.restartPromptListener);
        preference = this.host.findPreference("fade_seek");
        preference.setOnPreferenceChangeListener(this.restartPromptListener);

        // Restore defaults gets its own listener, so the reset is followed by the same restart
        // prompt.
        preference = this.host.findPreference("restore_defaults");
        preference.setOnPreferenceClickListener(new FadeRestoreDefaultsListener(this));
    }
}
