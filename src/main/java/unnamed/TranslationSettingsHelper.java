/*
 * Settings helper for the translation screen. Its one wired item, when clicked, opens the
 * translation project's web page through the activity.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class TranslationSettingsHelper extends SettingsHelperBase
{
    public TranslationSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int prefs_id , @Nullable Bundle fragmentArguments)
    {
        super(settingsActivity, preferenceHost, prefs_id, fragmentArguments);
    }

    @Override
    protected final void populatePreferences()
    {
        // This key must exist in the screen's XML, since the result of findPreference is used
        // without a null check.
        preferenceScreen.findPreference("visit_crowdin").setOnPreferenceClickListener(new TranslationPageClickListener(this));
    }

    static final class TranslationPageClickListener implements Preference.OnPreferenceClickListener 
    {
        final TranslationSettingsHelper helper;

        TranslationPageClickListener(TranslationSettingsHelper helper) 
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceClick(Preference preference) 
        {
            // openUrl is a SettingsActivity method given a fixed address. Returning true marks the
            // click as handled, so no default click action follows.
            this.helper.settingsActivity.openUrl("http://crowdin.net/project/example-app");
            return true;
        }
    }
}
