package unnamed;

import com.lanvobex.audioplayer.preference.ListPreference;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

/**
 * Applies the encoding that TagsSettingsHelper$2 refused.
 */
final class TagsSettingsHelper$2$1 implements Runnable
{
    final TagsSettingsHelper$2 parent;
    final Object newValue;

    TagsSettingsHelper$2$1(TagsSettingsHelper$2 tagsSettingsHelper2, Object newValue)
    {
        parent = tagsSettingsHelper2;
        this.newValue = newValue;
    }

    @Override
    public final void run()
    {
        ((ListPreference)parent.helper.preferenceScreen.findPreference("tag_encoding")).setValue((String)newValue);
        // The list value and default charset are set before the scan starts, so the scan runs
        // after both are updated.
        Charsets.setDefaultCharset((String)newValue);
        ScanDispatcherService.startDirScan(parent.helper.settingsActivity, "pref tag_encoding", false, false, true, false);
    }
}
