/*
 * Settings helper for the notification screen. populatePreferences wires the listeners and calls
 * updateNotificationPrefs, which enables, adds or removes items based on the current notification
 * type and the Android version. Changing the type posts a runnable to mainHandler; it sets the
 * base helper's flag and runs the update again after the listener has returned. Restoring defaults
 * resets the screen from the notification XML and then sets the flag.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.NotificationHelperBase;
import com.lanvobex.audioplayer.preference.RawTextPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class NotificationSettingsHelper extends SettingsHelperBase
{
    public NotificationSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int prefs_id , @Nullable Bundle fragmentArguments)
    {
        super(settingsActivity, preferenceHost, prefs_id, fragmentArguments);
    }

    @Override
    protected final void populatePreferences()
    {
        preferenceScreen.findPreference("notification_type").setOnPreferenceChangeListener(new NotificationTypeChangeListener(this));
        updateNotificationPrefs();
        preferenceScreen.findPreference("status_lib").setOnPreferenceChangeListener(disableFlagListener);
        Preference notificationPriority = preferenceScreen.findPreference("notify_prio");
        // From Android 8.0 (API 26) notification priority belongs to the notification channel, so
        // the item is removed there; on older versions it gets the shared disableFlagListener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            preferenceScreen.removePreference(notificationPriority);
        }
        else
        {
            notificationPriority.setOnPreferenceChangeListener(disableFlagListener);
        }
        preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new RestoreDefaultsClickListener(this));
    }

    /**
     * Can run more than once: the type message is added only when it is absent and removed only
     * when it is present, so repeated calls never duplicate it.
     */
    final void updateNotificationPrefs()
    {
        // Type 1 enables colorize and notify_prefer_nav and disables notification_colors; any
        // other type does the reverse.
        final int type = NotificationHelperBase.getNotificationType();
        Preference colorizePref = preferenceScreen.findPreference("notify_colorize");
        // Colorize is kept only on API 26 and up. Below that it is removed, so later calls get
        // null and skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if(colorizePref != null)
            {
                colorizePref.setEnabled(type == 1);
                colorizePref.setOnPreferenceChangeListener(disableFlagListener);
            }
        }
        else if(colorizePref != null)
        {
            preferenceScreen.removePreference(colorizePref);
        }

        // notify_prefer_nav and notification_colors are used without null checks and must exist in
        // the screen.
        Preference preference = preferenceScreen.findPreference("notify_prefer_nav");
        preference.setEnabled(type == 1);
        preference.setOnPreferenceChangeListener(disableFlagListener);
        preference = preferenceScreen.findPreference("notification_colors");
        preference.setEnabled(type != 1);
        preference.setOnPreferenceChangeListener(disableFlagListener);
        Preference mPrefNotificationTypeMsg = preferenceScreen.findPreference("notification_type_msg");
        // This test reads TypedPrefs.notification_type, not the type read above. Example: a value
        // of 2 adds the message at order 0, at the top; a value of 0 removes it if present.
        if(TypedPrefs.notification_type != 0)
        {
            if(mPrefNotificationTypeMsg == null)
            {
                // Built in code rather than XML so it can be added or removed as the type changes;
                // its key lets the next call find it.
                RawTextPreference rawTextPreference = new RawTextPreference(settingsActivity);
                rawTextPreference.setOrder(0);
                rawTextPreference.setSummary(R.string.kNotificationTypeMsg);
                rawTextPreference.setKey("notification_type_msg");
                preferenceScreen.addPreference(rawTextPreference);
            }
        }
        else if(mPrefNotificationTypeMsg != null)
        {
            preferenceScreen.removePreference(mPrefNotificationTypeMsg);
        }
    }

    static final class NotificationTypeChangeListener implements Preference.OnPreferenceChangeListener
    {
        final NotificationSettingsHelper helper;

        NotificationTypeChangeListener(NotificationSettingsHelper helper)
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // Posting delays the refresh until after this method returns true and the new value
            // has been accepted.
            helper.mainHandler.post(new RefreshAfterTypeChangeRunnable(this));
            return true;
        }
    }

    static final class RefreshAfterTypeChangeRunnable implements Runnable
    {
        final NotificationTypeChangeListener parent;

        RefreshAfterTypeChangeRunnable(NotificationTypeChangeListener listener)
        {
            parent = listener;
        }

        @Override
        public final void run()
        {
            // Sets the base helper's flag, then reapplies the enable states and the type message.
            parent.helper.setFlag(true);
            parent.helper.updateNotificationPrefs();
        }
    }

    static final class RestoreDefaultsClickListener implements Preference.OnPreferenceClickListener
    {
        final NotificationSettingsHelper helper;

        RestoreDefaultsClickListener(NotificationSettingsHelper helper)
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceClick(Preference preference)
        {
            // Defaults come from the notification settings XML; the runnable handed to
            // resetToDefaults sets the flag.
            this.helper.resetToDefaults(R.xml.local_res_for_notification_settings, null, new RestoreDefaultsDoneRunnable(this));
            return true;
        }
    }

    static final class RestoreDefaultsDoneRunnable implements Runnable
    {
        final RestoreDefaultsClickListener parent;

        RestoreDefaultsDoneRunnable(RestoreDefaultsClickListener listener)
        {
            parent = listener;
        }

        @Override
        public final void run()
        {
            parent.helper.setFlag(true);
        }
    }
}
