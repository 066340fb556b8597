package com.lanvobex.audioplayer.output.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.ShadowCastDevice;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AudioRouter;

/** The cast output, chosen in the output settings, plays through the cast device stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CastOutputTest extends PlayerServiceHarness {

	@Test
	public void castOutputChosenInTheSettingsLoadsThePlayingTrackIntoTheConnectedDevice() throws Exception {
		SharedPreferences prefs = (SharedPreferences)RuntimeEnvironment.getApplication().getSystemService("__prefs");
		for(int route = 0; route < 5; route++) {
			prefs.edit().putString("output_" + AudioRouter.routeToName(route), "com.lanvobex.audioplayer/output.cc").commit();
		}
		startService();
		play(libraryTrack());

		// A route to the device is chosen: its session starts and the output goes on in it
		ShadowCastDevice.connect();
		waitFor(() -> ShadowCastDevice.mediaStatus() != null);

		assertTrue(ShadowCastDevice.messages.get(0), ShadowCastDevice.messages.get(0).contains("\"msg\":\"INIT\""));
		MediaStatus status = ShadowCastDevice.mediaStatus();
		assertEquals("Harbour Lights", status.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertTrue(status.getMediaInfo().getContentId(), status.getMediaInfo().getContentId().endsWith("/wav"));
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, status.getPlayerState());
	}
}
