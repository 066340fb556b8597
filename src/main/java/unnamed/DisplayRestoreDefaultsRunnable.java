package unnamed;

final class DisplayRestoreDefaultsRunnable implements Runnable
{
    final DisplayRestoreDefaultsListener listener;

    DisplayRestoreDefaultsRunnable(DisplayRestoreDefaultsListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        // Callback passed to resetToDefaults. It clears the helper's cache.
        listener.helper.clearCache();
    }
}
