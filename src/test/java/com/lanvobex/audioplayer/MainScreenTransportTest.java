package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's transport: its play/pause button toggles the playing track through the player's public API. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenTransportTest extends PlayerServiceHarness {
	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	/** The main screen, launched while a library track plays */
	private MainActivity launchWhilePlaying() throws Exception {
		startService();
		play(libraryTrack());
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void theShuffleAndRepeatButtonsSetThePlayersModes() throws Exception {
		MainActivity main = launchWhilePlaying();
		main.findViewById(R.id.shuffle_button).performClick();
		waitFor(() -> core.getCrossfadeHelper().queue.getShuffleMode() == 1);
		main.findViewById(R.id.repeat_button).performClick();
		waitFor(() -> core.getCrossfadeHelper().queue.getRepeatMode() == 1);
	}

	@Test
	public void thePlayPauseButtonPausesAndResumesThePlayingTrack() throws Exception {
		MainActivity main = launchWhilePlaying();
		MainScreenJobsTest.draw(main, new java.io.File("target/main-playing.png"));
		main.findViewById(R.id.play_pause).performClick();
		Intent toggle = startedService(API_COMMAND);
		assertEquals(1, toggle.getIntExtra("cmd", 0));
		command(toggle);
		waitFor(() -> core.getPlayerState() != 1);

		main.findViewById(R.id.play_pause).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 1);
	}
}
