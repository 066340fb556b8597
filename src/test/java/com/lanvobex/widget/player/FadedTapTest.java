package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tap that shows the visualizer's faded controls acts on nothing under it, and the next tap acts. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FadedTapTest extends PlayerServiceHarness {

	/** Hands the player each command the screen has started since the last call; how many there were */
	private int handOnCommands() {
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		for(Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if(API_COMMAND.equals(i.getAction())) {
				command(i);
				n++;
			}
		}
		return n;
	}

	@Test
	public void aTapOnTheFadedSeekBarOnlyShowsTheControlsAndTheNextPlayPauseTapPauses() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_waterfall));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the controls' time runs out
		View seek = main.findViewById(R.id.player_seekbar);
		assertEquals(UITypedPrefs.vis_controls_faded_alpha / 100f, main.findViewById(R.id.play_pause).getAlpha(), 0.01f);
		handOnCommands();
		int before = core.getForegroundHelper().getPosition(null);

		MainScreenJobsTest.tap(seek); // the seek bar's middle: 0:15 of the 30 s track
		assertEquals("commands of the tap that shows the controls", 0, handOnCommands());
		assertTrue(Math.abs(core.getForegroundHelper().getPosition(null) - before) < 2000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1f, main.findViewById(R.id.play_pause).getAlpha(), 0.01f);

		MainScreenJobsTest.tap(main.findViewById(R.id.play_pause));
		assertEquals(1, handOnCommands());
		waitFor(() -> core.getPlayerState() != 1);
	}
}
