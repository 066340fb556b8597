package unnamed;

import android.preference.Preference;
import android.text.Html;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

/**
 * Guards turning off cue processing behind a dialog.
 */
final class TagsSettingsHelper$1 implements Preference.OnPreferenceChangeListener 
{
    final TagsSettingsHelper helper;

    TagsSettingsHelper$1(TagsSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) 
    {
        boolean result = true;
        // Turning cues off returns false, so the switch keeps its old state until
        // TagsSettingsHelper$1$1 sets it. Turning cues on is accepted at once and rescans.
        if(!(Boolean)newValue) 
        {
            this.helper.showDialog(this.helper.settingsActivity.getString(R.string.kDisableCuesAlertTitle), Html.fromHtml(this.helper.settingsActivity.getString(R.string.kDisableCuesAlertMessage)), this.helper.settingsActivity.getString(R.string.kLeave), this.helper.settingsActivity.getString(R.string.kCancel), new TagsSettingsHelper$1$1(this, newValue));
            result = false;
        }
        else 
        {
            ScanDispatcherService.scanDirsFast(this.helper.settingsActivity, "pref process_cues", false, false);
        }

        return result;
    }
}
