package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media buttons reach the player through the manifest's media button receiver: clicks, multi-clicks and the headset settings. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonTest extends PlayerServiceHarness {
	private final Application app = RuntimeEnvironment.getApplication();

	private void key(int keyCode, int action) {
		long now = SystemClock.uptimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int keyCode) {
		key(keyCode, KeyEvent.ACTION_DOWN);
		key(keyCode, KeyEvent.ACTION_UP);
	}

	/** Hands the commands the receiver started the service with to the running service. */
	private void deliver() {
		Intent started;
		while((started = shadowOf(app).getNextStartedService()) != null) {
			if(PlayerService.class.getName().equals(started.getComponent().getClassName())) controller.withIntent(started).startCommand(0, 1);
		}
		shadowOf(core.getPlayerThread().getLooper()).idle();
	}

	@Test
	public void aHeadsetClickPausesThePlayingTrackAndResumesIt() throws Exception {
		startService();
		play(track("m.mp3", 60));
		// The test clock starts at 0: past the receiver's 1 s window after a last command, as a phone's clock is
		SystemClock.sleep(1100);
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		deliver();
		waitFor(() -> core.getPlayerState() == 2);

		SystemClock.sleep(1100);
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		deliver();
		waitFor(() -> core.getPlayerState() == 1);
	}

	@Test
	public void aDoubleClickSkipsToTheNextTrack() throws Exception {
		TypedPrefs.headset_controls = 1;
		startService();
		play(libraryAlbums());
		SystemClock.sleep(1100);
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		deliver();
		waitFor(() -> "Low Tide.mp3".equals(core.getCrossfadeHelper().getCurrentTrack().fileName));
		assertEquals(1, core.getPlayerState());
	}

	@Test
	public void buttonsDoNothingWithHeadsetControlsOff() throws Exception {
		startService();
		shadowOf(app).clearStartedServices(); // the library's first open starts its folder scan
		TypedPrefs.enable_headset_controls = false;
		click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
