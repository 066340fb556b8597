package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public API's status broadcasts, as outside clients and the widgets' updater receive them while the player plays. */
@RunWith(RobolectricTestRunner.class)
public class ApiBroadcastsTest extends PlayerServiceHarness {
	private final List<Intent> received = new ArrayList<>();

	/** Robolectric hands receivers the sent Intent itself, which the sender then readdresses as action + "_EXPLICIT". */
	private Intent last(String action) {
		for(int i = received.size() - 1; i >= 0; i--) if(received.get(i).getAction().startsWith(action)) return received.get(i);
		return null;
	}

	private void listen() {
		IntentFilter filter = new IntentFilter("com.lanvobex.audioplayer.TRACK_CHANGED");
		filter.addAction("com.lanvobex.audioplayer.STATUS_CHANGED");
		filter.addAction("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED");
		filter.addAction("com.lanvobex.audioplayer.EQU_CHANGED");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { received.add(new Intent(i)); }
		}, filter);
	}

	@Test
	public void playingSendsTrackAndStatusAndPauseSendsPaused() throws Exception {
		listen();
		startService();
		play(libraryTrack());
		waitFor(() -> last("com.lanvobex.audioplayer.TRACK_CHANGED") != null && last("com.lanvobex.audioplayer.STATUS_CHANGED") != null
				&& last("com.lanvobex.audioplayer.STATUS_CHANGED").getIntExtra("state", 0) == 1);

		Bundle track = last("com.lanvobex.audioplayer.TRACK_CHANGED").getBundleExtra("track");
		assertEquals("Harbour Lights", track.getString("title"));
		assertEquals("Nora Quill", track.getString("artist"));
		assertEquals("Paper Boats", track.getString("album"));
		Intent status = last("com.lanvobex.audioplayer.STATUS_CHANGED");
		assertEquals(1, status.getIntExtra("state", 0));
		assertFalse(status.getBooleanExtra("paused", true));

		command(2, null);
		waitFor(() -> last("com.lanvobex.audioplayer.STATUS_CHANGED").getIntExtra("state", 0) == 2);
		assertTrue(last("com.lanvobex.audioplayer.STATUS_CHANGED").getBooleanExtra("paused", false));
	}

	@Test
	public void shuffleCommandSendsPlayingModeChanged() throws Exception {
		listen();
		startService();
		play(libraryTrack());
		command(9, new Intent().putExtra("shuffle", 1));
		waitFor(() -> last("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED") != null);
		assertEquals(1, last("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED").getIntExtra("shuffle", -1));
	}

	@Test
	public void dspStateCommandSendsEquChanged() {
		listen();
		startService();
		command(53, null);
		waitFor(() -> last("com.lanvobex.audioplayer.EQU_CHANGED") != null);
		assertTrue(last("com.lanvobex.audioplayer.EQU_CHANGED").hasExtra("equ"));
	}
}
