package unnamed;

import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Wires the tags screen's listeners. Each key must exist in the loaded screen: findPreference
 * returns null for a missing key, and the chained call would then throw.
 */
public final class TagsSettingsHelper extends SettingsHelperBase
{
    public TagsSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int prefs_id , @Nullable Bundle fragmentArguments)
    {
        super(settingsActivity, preferenceHost, prefs_id, fragmentArguments);
    }

    @Override
    protected final void populatePreferences()
    {
        // Turning cues off is confirmed through a dialog before it takes effect.
        preferenceScreen.findPreference("process_cues").setOnPreferenceChangeListener(new TagsSettingsHelper$1(this));
        preferenceScreen.findPreference("tag_encoding").setOnPreferenceChangeListener(new TagsSettingsHelper$2(this));
        preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new TagsSettingsHelper$3(this));
    }
}
