package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;

final class TagsSettingsHelper$3 implements Preference.OnPreferenceClickListener 
{
    final TagsSettingsHelper helper;

    TagsSettingsHelper$3(TagsSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        // Defaults come from the tags settings XML, and the runnable is handed through for
        // rescanning.
        helper.resetToDefaults(R.xml.local_res_for_tags_settings, null, new TagsSettingsHelper$3$1(this));
        // True marks the click as handled.
        return true;
    }
}
