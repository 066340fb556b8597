package unnamed;

import android.os.Build;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.NumberListPreference;

final class VolumeLevelChangeListener implements android.preference.Preference.OnPreferenceChangeListener {

    final EqualizerSettings owner;
    final NumberListPreference preference;

    VolumeLevelChangeListener(EqualizerSettings settings, NumberListPreference preference) {
        this.owner = settings;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
        int intValue = ((Integer) newValue).intValue();
        VolumeLevelApplyTask runnable =
                new VolumeLevelApplyTask(this, intValue, preference, newValue);
        // Any non-zero level needs confirmation. Returning false keeps the old value stored until
        // the OK action writes it through VolumeLevelApplyTask.
        if (intValue != 0) {
            // The third warning paragraph uses different text below API 22.
            this.owner.showDialog(this.owner.settingsActivity.getString(R.string.volume_levels_config),
                    this.owner.settingsActivity.getString(R.string.volume_levels_warning) + "\n\n" +
                            this.owner.settingsActivity.getString(R.string.volume_levels_warning1) + "\n\n" +
                            this.owner.settingsActivity.getString(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ? R.string.volume_levels_warning2 : R.string.volume_levels_warning2_5_1) + "\n\n" +
                            this.owner.settingsActivity.getString(R.string.volume_levels_warning3),
                    this.owner.settingsActivity.getString(R.string.ok),
                    this.owner.settingsActivity.getString(2131231050),
                    runnable);
            return false;
        }
        // 0 returns to the platform levels, so it is applied without asking and the change is
        // accepted.
        runnable.run();
        return true;
    }
}
