package com.lanvobex.audioplayer.player;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shuffle "songs" with repeat list: Next at the shuffled list's end goes on in a new order. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatEndTest extends PlayerServiceHarness {
	@Test
	public void nextPastTheShuffledListsEndPlaysOn() throws Exception {
		startService();
		play(libraryAlbums());
		command(9, new Intent().putExtra("shuffle", 2));
		command(8, new Intent().putExtra("repeat", 1));
		// Two tracks: each Next, the list's end among them, plays the other one
		for(int i = 0; i < 3; i++) {
			String before = core.getCrossfadeHelper().getCurrentTrack().fileName;
			command(4, null);
			waitFor(() -> !before.equals(core.getCrossfadeHelper().getCurrentTrack().fileName) && core.getPlayerState() == 1);
		}
	}
}
