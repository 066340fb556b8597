package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's notification is built on its helper's own thread, never on the player's */
@RunWith(RobolectricTestRunner.class)
public class NotificationThreadTest extends PlayerServiceHarness {
	@Test
	public void thePlayingNotificationWaitsForItsOwnThread() throws Exception {
		startService();
		// The notification helper's thread, held while the player starts a track
		Looper notificationThread = core.getPlayerHandler().getLooper();
		shadowOf(notificationThread).pause();
		play(track("Song One.mp3", 60));
		assertNull("the player's thread built the notification", shadowOf(controller.get()).getLastForegroundNotification());
		shadowOf(notificationThread).unPause();
		waitFor(() -> shadowOf(controller.get()).getLastForegroundNotification() != null);
	}
}
