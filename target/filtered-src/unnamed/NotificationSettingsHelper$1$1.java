package unnamed;

/**
 * Sets the flag, then refreshes the enabled states using the stored type.
 */
final class NotificationSettingsHelper$1$1 implements Runnable
{
    final NotificationSettingsHelper$1 parent;

    NotificationSettingsHelper$1$1(NotificationSettingsHelper$1 notificationSettingsHelper1)
    {
        parent = notificationSettingsHelper1;
    }

    @Override
    public final void run()
    {
        parent.helper.setFlag(true);
        parent.helper.updateNotificationPrefs();
    }
}
