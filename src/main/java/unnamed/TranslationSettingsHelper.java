package unnamed;

import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Screen with a single link to the translation project.
 */
public final class TranslationSettingsHelper extends SettingsHelperBase
{
    public TranslationSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int prefs_id , @Nullable Bundle fragmentArguments)
    {
        super(settingsActivity, preferenceHost, prefs_id, fragmentArguments);
    }

    @Override
    protected final void populatePreferences()
    {
        // The key visit_crowdin must exist; findPreference returns null for a missing key and the
        // call would throw.
        preferenceScreen.findPreference("visit_crowdin").setOnPreferenceClickListener(new TranslationSettingsHelper$1(this));
    }
}
