package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;

final class NotificationSettingsHelper$2 implements Preference.OnPreferenceClickListener 
{
    final NotificationSettingsHelper helper;

    NotificationSettingsHelper$2(NotificationSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        // Defaults come from the notification settings XML, and the flag is set through the
        // callback.
        this.helper.resetToDefaults(R.xml.local_res_for_notification_settings, null, new NotificationSettingsHelper$2$1(this));
        // True marks the click as handled.
        return true;
    }
}
