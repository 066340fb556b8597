package unnamed;

import android.preference.Preference;

final class TranslationSettingsHelper$1 implements Preference.OnPreferenceClickListener 
{
    final TranslationSettingsHelper helper;

    TranslationSettingsHelper$1(TranslationSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        // Opens the translation project page. True marks the click as handled.
        this.helper.settingsActivity.openUrl("http://crowdin.net/project/example-app");
        return true;
    }
}
