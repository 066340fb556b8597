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

	/** The unknown album (id 1000) hides only the album, the unknown artist only the artist */
	@Test
	public void anUnknownAlbumOrArtistLeavesTheOtherName() throws Exception {
		listen();
		startService();
		libraryAlbums();
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider)RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("UPDATE folder_files SET album_id=1000 WHERE _id=7");
		db.execSQL("UPDATE folder_files SET artist_id=1000 WHERE _id=9");
		android.net.Uri files = unnamed.RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri();

		play(files.buildUpon().appendEncodedPath("7").build());
		waitFor(() -> last("com.lanvobex.audioplayer.TRACK_CHANGED") != null && "Harbour Lights".equals(last("com.lanvobex.audioplayer.TRACK_CHANGED").getBundleExtra("track").getString("title")));
		assertEquals("Nora Quill", last("com.lanvobex.audioplayer.TRACK_CHANGED").getBundleExtra("track").getString("artist"));

		play(files.buildUpon().appendEncodedPath("9").build());
		waitFor(() -> "Dock Song".equals(last("com.lanvobex.audioplayer.TRACK_CHANGED").getBundleExtra("track").getString("title")));
		assertEquals("Night Ferry", last("com.lanvobex.audioplayer.TRACK_CHANGED").getBundleExtra("track").getString("album"));
	}

	@Test
	public void shuffleCommandSendsPlayingModeChanged() throws Exception {
		listen();
		startService();
		play(libraryTrack());
		command(9, new Intent().putExtra("shuffle", 1));
		waitFor(() -> last("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED") != null && last("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED").getIntExtra("shuffle", -1) == 1);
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

	@Test
	public void anEqualizerSwitchCommandSendsEquChanged() throws Exception {
		listen();
		startService();
		settle();
		received.clear();
		command(53, new Intent().putExtra("equ", false));
		waitFor(() -> last("com.lanvobex.audioplayer.EQU_CHANGED") != null);
	}

	/** Robolectric sends sticky broadcasts unchecked; the system's activity manager refuses one from an app that lacks BROADCAST_STICKY, a normal
	 * permission an app holds when its manifest asks for it */
	@org.robolectric.annotation.Implements(className = org.robolectric.shadows.ShadowContextImpl.CLASS_NAME)
	public static class ShadowStickyNeedsPermission extends org.robolectric.shadows.ShadowContextImpl {
		@org.robolectric.annotation.Implementation
		@Override
		protected void sendStickyBroadcast(Intent intent) {
			android.app.Application app = RuntimeEnvironment.getApplication();
			try {
				String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
				if(asked == null || !java.util.Arrays.asList(asked).contains(android.Manifest.permission.BROADCAST_STICKY)) {
					throw new SecurityException("Permission Denial: broadcastIntent() requesting a sticky broadcast requires " + android.Manifest.permission.BROADCAST_STICKY);
				}
			} catch(android.content.pm.PackageManager.NameNotFoundException e) {
				throw new AssertionError(e);
			}
			super.sendStickyBroadcast(new Intent(intent)); // the system keeps a copy, which the sender's later changes don't touch
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowStickyNeedsPermission.class)
	public void theStatusBroadcastsReachAnotherAppAndStayStickyForOneListeningLater() throws Exception {
		listen();
		startService();
		play(libraryTrack());
		command(9, new Intent().putExtra("shuffle", 1));
		waitFor(() -> last("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED") != null && last("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED").getIntExtra("shuffle", -1) == 1);
		Context other = RuntimeEnvironment.getApplication();
		Intent track = other.registerReceiver(null, new IntentFilter("com.lanvobex.audioplayer.TRACK_CHANGED"), Context.RECEIVER_EXPORTED);
		org.junit.Assert.assertNotNull("TRACK_CHANGED kept sticky", track);
		assertEquals("Harbour Lights", track.getBundleExtra("track").getString("title"));
		assertEquals(1, other.registerReceiver(null, new IntentFilter("com.lanvobex.audioplayer.STATUS_CHANGED"), Context.RECEIVER_EXPORTED).getIntExtra("state", 0));
		assertEquals(1, other.registerReceiver(null, new IntentFilter("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED"), Context.RECEIVER_EXPORTED).getIntExtra("shuffle", -1));
	}
}
