package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player after a stop: Play after stops, and the service and its notification at the list's end. */
@RunWith(RobolectricTestRunner.class)
public class StopTwiceTest extends PlayerServiceHarness {
	@Test
	public void playPauseAfterTwoStopsPlays() throws Exception {
		startService();
		play(track("s.mp3", 60));
		command(14, null);
		command(14, null);
		waitFor(() -> core.getPlayerState() == 0);
		command(1, null);
		waitFor(() -> core.getPlayerState() == 1);
	}

	@Test
	public void theListsEndLeavesTheServiceAndItsNotificationAsAPauseDoes() throws Exception {
		startService();
		play(track("d.mp3", 2));
		assertTrue(core.getOutputHelper().playingWakeLock.isHeld());
		playOnUntil(() -> core.getPlayerState() == 0 && core.getCrossfadeHelper().activeLoad == null); // the player took the end
		Application app = RuntimeEnvironment.getApplication();
		ImageView playPause = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_play_pause);
		assertEquals("the play picture", R.drawable.play_btn_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		assertTrue("out of the foreground", shadowOf(controller.get()).isForegroundStopped());
		assertFalse("the playing wake lock released", core.getOutputHelper().playingWakeLock.isHeld());
	}
}
