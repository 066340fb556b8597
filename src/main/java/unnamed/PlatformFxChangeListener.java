/*
 * Guards the "allow_platform_fx" switch. While the stored flag is false, it shows a warning
 * dialog, vetoes the change and leaves PlatformFxConfirmTask to tick the switch. Otherwise,
 * turning the switch off disables platform effects and posts a message on the primary bus, and the
 * change is accepted.
 */
package unnamed;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

final class PlatformFxChangeListener implements android.preference.Preference.OnPreferenceChangeListener {

    final EqualizerSettings owner;

    PlatformFxChangeListener(EqualizerSettings settings) {
        this.owner = settings;
    }

    @Override
    public final boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
        if (!TypedPrefs.allow_platform_fx) {
            this.owner.showDialog(this.owner.settingsActivity.getString(R.string.platform_fx),
                    this.owner.settingsActivity.getString(R.string.enable_platform_eq_warning),
                    this.owner.settingsActivity.getString(R.string.ok),
                    this.owner.settingsActivity.getString(2131231050),
                    new PlatformFxConfirmTask(this));
            return false;
        }
        // newValue comes from the switch as a Boolean; when it is true, the change is accepted
        // with no further step.
        if (!(Boolean) newValue) {
            EffectsController.setPlatformFxEnabled(this.owner.settingsActivity, false);
            // This posts the same message id that PlatformFxConfirmTask sends after enabling, so
            // bus listeners hear both changes.
            MessageBus.MessageBusHelper.getBus(this.owner.settingsActivity, R.id.bus_primary)
                    .postNow(this.owner, 2131558644, 0, 0, null);
        }
        return true;
    }
}
