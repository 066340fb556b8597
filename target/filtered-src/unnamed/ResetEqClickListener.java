package unnamed;

final class ResetEqClickListener implements android.preference.Preference.OnPreferenceClickListener {

    final EqualizerSettings owner;

    ResetEqClickListener(EqualizerSettings settings) {
        this.owner = settings;
    }

    @Override
    public final boolean onPreferenceClick(android.preference.Preference preference) {
        // Only opens the confirmation dialog. The presets are reset by its OK action.
        this.owner.confirmResetEqPresets();
        return false;
    }
}
