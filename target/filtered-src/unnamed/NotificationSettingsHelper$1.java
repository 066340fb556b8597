package unnamed;

import android.preference.Preference;

final class NotificationSettingsHelper$1 implements Preference.OnPreferenceChangeListener 
{
    final NotificationSettingsHelper helper;

    NotificationSettingsHelper$1(NotificationSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) 
    {
        // This is posted rather than run directly. The new value is stored only after this returns
        // true, so the refresh runs after the store.
        helper.mainHandler.post(new NotificationSettingsHelper$1$1(this));
        return true;
    }
}
