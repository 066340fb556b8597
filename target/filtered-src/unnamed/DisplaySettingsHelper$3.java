package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;

final class DisplaySettingsHelper$3 implements Preference.OnPreferenceClickListener 
{
    final DisplaySettingsHelper helper;

    DisplaySettingsHelper$3(DisplaySettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        // Defaults come from the display settings XML, and the cache is cleared through the
        // callback.
        helper.resetToDefaults(R.xml.local_res_for_display_settings, null, new DisplaySettingsHelper$3$1(this));
        // True marks the click as handled.
        return true;
    }
}
