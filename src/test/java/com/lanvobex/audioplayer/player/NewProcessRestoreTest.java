package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player started in a new process: nothing of the last run in memory, its database and preferences kept. */
@RunWith(RobolectricTestRunner.class)
public class NewProcessRestoreTest extends PlayerServiceHarness {
	@Test
	public void theApisPlayPlaysTheStoredListAtItsTrackPositionAndShuffle() throws Exception {
		TypedPrefs.restore_pos = true;
		startService();
		play(libraryAlbums());
		command(9, new Intent().putExtra("shuffle", 2));
		command(15, new Intent().putExtra("pos", 12));
		waitFor(() -> core.getForegroundHelper().getPosition(null) >= 12000);
		String playing = core.getCrossfadeHelper().getCurrentTrack().path;
		controller.destroy();
		// the application's player state goes with the process
		((lib.PlayerStateBus)core.getPlayerStateBus()).onBusMsg(null, R.id.msg_player_track_changed, 0, 0, null);

		coldStart(new Intent(API_COMMAND).putExtra("cmd", 3));
		waitFor(() -> core.getPlayerState() == 1);
		assertEquals(playing, core.getCrossfadeHelper().getCurrentTrack().path);
		assertTrue(core.getForegroundHelper().getPosition(null) >= 12000);
		assertEquals(2, core.getCrossfadeHelper().queue.getShuffleMode());
		assertEquals(2, core.getCrossfadeHelper().queue.size());
	}
}
