/*
 * Resets the display settings screen to its defaults when the restore item is clicked.
 */
package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;

final class DisplayRestoreDefaultsListener implements Preference.OnPreferenceClickListener 
{
    final DisplaySettingsHelper helper;

    DisplayRestoreDefaultsListener(DisplaySettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        // Defaults come from the display settings XML; the runnable is handed to the base class's
        // resetToDefaults.
        helper.resetToDefaults(R.xml.local_res_for_display_settings, null, new DisplayRestoreDefaultsRunnable(this));
        return true;
    }
}
