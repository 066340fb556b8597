/*
 * Confirm action for the platform-effects warning: it ticks the "allow_platform_fx" switch that
 * the change listener vetoed and then posts the same bus message used when effects are turned off.
 */
package unnamed;

import android.preference.TwoStatePreference;

final class PlatformFxConfirmTask implements Runnable {

    final PlatformFxChangeListener parent;

    PlatformFxConfirmTask(PlatformFxChangeListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        android.preference.Preference preferenceFindPreference =
                this.parent.owner.host.findPreference("allow_platform_fx");
        // If the row is not found when the dialog is confirmed, nothing is ticked or posted.
        if (preferenceFindPreference != null) {
            ((TwoStatePreference) preferenceFindPreference).setChecked(true);
            MessageBus.MessageBusHelper.getBus(this.parent.owner.settingsActivity, R.id.bus_primary)
                    .postNow(this.parent.owner, 2131558644, 0, 0, null);
        }
    }
}
