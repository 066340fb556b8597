/*
 * Switches the app's display language when the lang preference changes, then rebuilds the settings
 * screen by relaunching the activity with its own intent.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.lanvobex.audioplayer.preference.TypedPrefs;

final class DisplayLanguageChangeListener implements Preference.OnPreferenceChangeListener 
{
    final DisplaySettingsHelper helper;

    DisplayLanguageChangeListener(DisplaySettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) 
    {
        // The cast assumes the preference stores a String; any other value type would throw
        // ClassCastException here.
        String newLang = (String)newValue;
        // Apply the new language, then restart the activity so its layout is refreshed
        ((common.ThemeManager)helper.settingsActivity.getApplication().getSystemService("__ThemeManager")).initThemeAndLang(TypedPrefs.theme_pak, TypedPrefs.theme_id, newLang, true);
        // The intent is read before finish() so the relaunch keeps the same extras, and
        // overridePendingTransition(0, 0) turns off the switch animation.
        Intent intent = helper.settingsActivity.getIntent();
        helper.settingsActivity.finish();
        helper.settingsActivity.startActivity(intent);
        helper.settingsActivity.overridePendingTransition(0, 0);
        return true;
    }
}
