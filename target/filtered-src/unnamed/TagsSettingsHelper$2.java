package unnamed;

import android.preference.Preference;
import android.text.Html;

import com.lanvobex.audioplayer.R;

final class TagsSettingsHelper$2 implements Preference.OnPreferenceChangeListener 
{
    final TagsSettingsHelper helper;

    TagsSettingsHelper$2(TagsSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) 
    {
        this.helper.showDialog(this.helper.settingsActivity.getString(R.string.kAppName), Html.fromHtml(this.helper.settingsActivity.getString(R.string.kTagEncodingAlertMessage)), this.helper.settingsActivity.getString(R.string.kLeave), this.helper.settingsActivity.getString(2131230929), new TagsSettingsHelper$2$1(this, newValue));
        // This always returns false. The new encoding is stored only when the dialog runs
        // TagsSettingsHelper$2$1.
        return false;
    }
}
