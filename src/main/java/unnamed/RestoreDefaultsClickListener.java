/*
 * Handles the restore-defaults click using whichever screen reference the constructor set. The
 * equalizer screen resets from its XML and then shows a restart notice. The headset and library
 * screens reset from their own XML and then run RestoreDefaultsRunnable. The click is always
 * reported as handled.
 */
package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;

/**
 * The "restore_defaults" click of the equalizer, headset controls and library options screens.
 * Exactly one of owner, settingsHelper and outer is set, by the constructor that was called.
 */
final class RestoreDefaultsClickListener implements Preference.OnPreferenceClickListener {

    final EqualizerSettings owner;
    final SettingsHelperHeadset settingsHelper;
    final LibraryOptsPrefs outer;

    RestoreDefaultsClickListener(EqualizerSettings settings) {
        this.owner = settings;
        this.settingsHelper = null;
        this.outer = null;
    }

    RestoreDefaultsClickListener(SettingsHelperHeadset settingsHelperHeadset) {
        this.owner = null;
        this.settingsHelper = settingsHelperHeadset;
        this.outer = null;
    }

    RestoreDefaultsClickListener(LibraryOptsPrefs outer) {
        this.owner = null;
        this.settingsHelper = null;
        this.outer = outer;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (this.owner != null) {
            // RestoreDefaultsConfirmTask reads owner back from this listener, so it is built only
            // on this branch, where owner is set.
            this.owner.resetToDefaults(R.xml.settings_equalizer, null, new RestoreDefaultsConfirmTask(this));
        } else if (this.settingsHelper != null) {
            // The headset and library branches share RestoreDefaultsRunnable but pass different
            // XML resources.
            this.settingsHelper.resetToDefaults(R.xml.settings_headset_controls, null, new RestoreDefaultsRunnable(this));
        } else {
            this.outer.resetToDefaults(R.xml.audio, null, new RestoreDefaultsRunnable(this));
        }
        return true;
    }
}
