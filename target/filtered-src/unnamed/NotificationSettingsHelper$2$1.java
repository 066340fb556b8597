package unnamed;

final class NotificationSettingsHelper$2$1 implements Runnable
{
    final NotificationSettingsHelper$2 parent;

    NotificationSettingsHelper$2$1(NotificationSettingsHelper$2 notificationSettingsHelper2)
    {
        parent = notificationSettingsHelper2;
    }

    @Override
    public final void run()
    {
        // Reset callback. It only sets the flag and does not refresh enabled states.
        parent.helper.setFlag(true);
    }
}
