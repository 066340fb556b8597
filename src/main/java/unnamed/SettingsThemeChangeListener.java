/*
 * Relaunches the settings activity with its own intent when the settings theme preference changes,
 * without animation, so the screen is rebuilt. Unlike the language listener, it applies nothing
 * itself before relaunching.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

final class SettingsThemeChangeListener implements Preference.OnPreferenceChangeListener 
{
    final DisplaySettingsHelper helper;

    SettingsThemeChangeListener(DisplaySettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) 
    {
        Intent intent = helper.settingsActivity.getIntent();
        helper.settingsActivity.finish();
        helper.settingsActivity.startActivity(intent);
        helper.settingsActivity.overridePendingTransition(0, 0);
        return true;
    }
}
