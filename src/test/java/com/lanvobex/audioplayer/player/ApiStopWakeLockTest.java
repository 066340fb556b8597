package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public API's stop while a screen is bound: the service stays, the playing wake lock goes. */
@RunWith(RobolectricTestRunner.class)
public class ApiStopWakeLockTest extends PlayerServiceHarness {
	@Test
	public void stopReleasesThePlayingWakeLock() throws Exception {
		startService();
		controller.bind(); // the main screen binds the player
		play(track("w.mp3", 60));
		assertTrue(core.getOutputHelper().playingWakeLock.isHeld());
		command(14, null);
		waitFor(() -> core.getPlayerState() == 0);
		assertFalse("the playing wake lock released", core.getOutputHelper().playingWakeLock.isHeld());
	}
}
