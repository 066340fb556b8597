package unnamed;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

final class TagsSettingsHelper$3$1 implements Runnable
{
    final TagsSettingsHelper$3 parent;

    TagsSettingsHelper$3$1(TagsSettingsHelper$3 tagsSettingsHelper3)
    {
        parent = tagsSettingsHelper3;
    }

    @Override
    public final void run()
    {
        // Callback passed to resetToDefaults. It starts a fast directory scan tagged "pref
        // restore".
        ScanDispatcherService.scanDirsFast(parent.helper.settingsActivity, "pref restore", false, false);
    }
}
