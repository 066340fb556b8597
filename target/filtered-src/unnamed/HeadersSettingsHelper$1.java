package unnamed;

import android.preference.Preference;

final class HeadersSettingsHelper$1 implements Preference.OnPreferenceClickListener 
{
    final HeadersSettingsHelper helper;

    HeadersSettingsHelper$1(HeadersSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        // Hands the activity to UserVoiceHelper.init. True marks the click as handled.
        UserVoiceHelper.init(helper.settingsActivity);
        return true;
    }
}
