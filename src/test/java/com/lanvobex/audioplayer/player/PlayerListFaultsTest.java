package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.SleepTimerActivity;

import java.time.Duration;

import lib.TrackInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's list as the library, a folder and the sleep timer dialog reach it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerListFaultsTest extends PlayerServiceHarness {
	@Before
	public void startThePlayer() {
		startService();
	}

	@Test
	public void sleepTimerByTheEndOfTheCurrentTrackPausesThen() throws Exception {
		play(track("s.mp3", 20));
		SleepTimerActivity dialog = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(0);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.tap(dialog.findViewById(R.id.ok));
		waitFor(() -> core.getSleepTimer().isRunning);

		// the player's clock runs on to past the 20 s track's end, a second at a time; the timer's pause and the
		// one-track list's own end come at the same moment, so either leaves the player not playing
		for(int s = 0; s < 40 && (core.getPlayerState() == 1 || core.getSleepTimer().isRunning); s++) {
			shadowOf(core.getPlayerThread().getLooper()).idleFor(Duration.ofSeconds(1));
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(core.getPlayerState() != 1);
		assertFalse(core.getSleepTimer().isRunning);
	}

	@Test
	public void anAlbumListPlaysItsTrackWithPathTitleAndSeconds() throws Exception {
		libraryTrack();
		play(core.getCrossfadeHelper().library.rootUri.buildUpon().appendEncodedPath("albums/1/files").build());

		TrackInfo t = core.getCrossfadeHelper().getCurrentTrack();
		assertTrue(t.path, t.path.endsWith("/lib/Harbour Lights.mp3"));
		assertEquals("Harbour Lights", t.title);
		assertEquals(30000, t.getDurationMs());
	}

	@Test
	public void reloadDataFromAnotherAppGivesThePlayingTrackItsNewTitle() throws Exception {
		play(libraryTrack());
		((unnamed.DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase()
				.execSQL("UPDATE folder_files SET title_tag='Harbour Nights' WHERE _id=7");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanvobex.audioplayer.ACTION_RELOAD_DATA")
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PowerampAPIReceiver.class))
				.putExtra("pak", "other.app").putExtra("table", "folder_files"));
		waitFor(() -> "Harbour Nights".equals(core.getCrossfadeHelper().getCurrentTrack().title));
	}
}
