package unnamed;

final class DisplaySettingsHelper$3$1 implements Runnable
{
    final DisplaySettingsHelper$3 parent;

    DisplaySettingsHelper$3$1(DisplaySettingsHelper$3 displaySettingsHelper3)
    {
        parent = displaySettingsHelper3;
    }

    @Override
    public final void run()
    {
        // Callback passed to resetToDefaults. It clears the helper's cache.
        parent.helper.clearCache();
    }
}
