package unnamed;

import com.lanvobex.audioplayer.R;

final class FadeRestoreDefaultsListener implements android.preference.Preference.OnPreferenceClickListener {

    final FadeSettings owner;

    FadeRestoreDefaultsListener(FadeSettings settings) {
        this.owner = settings;
    }

    @Override
    public final boolean onPreferenceClick(android.preference.Preference preference) {
        // Resets the values declared in the fade layout, then runs the shared restart prompt. The
        // click is not reported as handled.
        this.owner.resetToDefaults(R.xml.settings_fade, null, this.owner.restartPromptRunnable);
        return false;
    }
}
