package unnamed;

import android.preference.SwitchPreference;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

/**
 * Applies the change that TagsSettingsHelper$1 refused: it checks the switch by hand, then starts
 * a fast directory scan.
 */
final class TagsSettingsHelper$1$1 implements Runnable
{
    final TagsSettingsHelper$1 parent;
    final Object newValue;
    
    TagsSettingsHelper$1$1(TagsSettingsHelper$1 tagsSettingsHelper1, Object newValue) 
    {
        this.parent = tagsSettingsHelper1;
        this.newValue = newValue;
    }

    @Override
    public final void run() 
    {
        ((SwitchPreference)this.parent.helper.preferenceScreen.findPreference("process_cues")).setChecked((Boolean)this.newValue);
        ScanDispatcherService.scanDirsFast(this.parent.helper.settingsActivity, "pref process_cues", false, false);
    }
}
