package unnamed;

final class ResetReverbClickListener implements android.preference.Preference.OnPreferenceClickListener {

    final EqualizerSettings owner;

    ResetReverbClickListener(EqualizerSettings settings) {
        this.owner = settings;
    }

    @Override
    public final boolean onPreferenceClick(android.preference.Preference preference) {
        // Only opens the confirmation dialog. The reverb presets are reset by its OK action.
        this.owner.confirmResetReverbPresets();
        return false;
    }
}
