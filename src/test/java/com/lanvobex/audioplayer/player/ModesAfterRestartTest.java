package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's shuffle and repeat when the program stopped (the service gone) and the system started it again. */
@RunWith(RobolectricTestRunner.class)
public class ModesAfterRestartTest extends PlayerServiceHarness {
	private static final String MODES = "com.lanvobex.audioplayer.PLAYING_MODE_CHANGED";

	/** The modes as the pack widgets and outside clients read them: the sticky PLAYING_MODE_CHANGED */
	private static Intent stickyModes() {
		return RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter(MODES), Context.RECEIVER_EXPORTED);
	}

	private void restart() {
		controller.destroy();
		startService();
	}

	@Test
	public void theListsShuffleComesBackAtAStart() throws Exception {
		startService();
		play(libraryAlbums());
		command(9, new Intent().putExtra("shuffle", 2));
		String playing = core.getCrossfadeHelper().getCurrentTrack().path;
		restart();
		assertEquals(2, core.getCrossfadeHelper().queue.getShuffleMode());
		assertEquals("the same track", playing, core.getCrossfadeHelper().getCurrentTrack().path);
	}

	@Test
	public void theModesThePlayerHasAreAnnouncedAfterAStart() throws Exception {
		startService();
		play(libraryAlbums());
		command(8, new Intent().putExtra("repeat", 3));
		waitFor(() -> stickyModes() != null && stickyModes().getIntExtra("repeat", -1) == 3);
		restart();
		int repeat = core.getCrossfadeHelper().queue.getRepeatMode(), shuffle = core.getCrossfadeHelper().queue.getShuffleMode();
		waitFor(() -> stickyModes().getIntExtra("repeat", -1) == repeat && stickyModes().getIntExtra("shuffle", -1) == shuffle);
	}
}
