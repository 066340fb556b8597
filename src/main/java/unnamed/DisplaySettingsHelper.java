/*
 * Settings helper for the display screen. In populatePreferences it attaches listeners to the
 * display items: changing the language or the settings theme relaunches the screen, three toggles
 * share the base class's clearCacheListener, and the restore item resets the screen from its XML.
 */
package unnamed;

import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class DisplaySettingsHelper extends SettingsHelperBase
{
    public DisplaySettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int prefs_id , @Nullable Bundle fragmentArguments)
    {
        super(settingsActivity, preferenceHost, prefs_id, fragmentArguments);
    }

    @Override
    protected final void populatePreferences()
    {
        // findPreference returns null for a missing key, so each of these keys must exist in the
        // screen's XML or the chained call throws NullPointerException.
        preferenceScreen.findPreference("lang").setOnPreferenceChangeListener(new DisplayLanguageChangeListener(this));
        preferenceScreen.findPreference("orientation").setOnPreferenceChangeListener(clearCacheListener);
        preferenceScreen.findPreference("hide_status_bar").setOnPreferenceChangeListener(clearCacheListener);
        preferenceScreen.findPreference("keep_screen_on").setOnPreferenceChangeListener(clearCacheListener);
        preferenceScreen.findPreference("settings_theme").setOnPreferenceChangeListener(new SettingsThemeChangeListener(this));
        preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new DisplayRestoreDefaultsListener(this));
    }
}
