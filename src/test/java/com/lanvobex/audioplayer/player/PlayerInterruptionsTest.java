package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.time.Duration;

import lib.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the system does around the player: another app's audio focus, the headset coming back, the screen turning on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInterruptionsTest extends PlayerServiceHarness {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	@Before
	public void startThePlayer() {
		startService();
	}

	private void focusChange(int change) {
		AudioFocusRequest request = shadowOf(am).getLastAudioFocusRequest().audioFocusRequest;
		core.getUiHandler().post(() -> request.getOnAudioFocusChangeListener().onAudioFocusChange(change));
		shadowOf(core.getPlayerThread().getLooper()).idle();
	}

	@Test
	public void playingTakesTheFocusAndAShortLossPausesUntilItComesBack() throws Exception {
		play(track("f.mp3", 60));
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);

		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		waitFor(() -> core.getPlayerState() == 2);
		assertTrue(core.getCloseDialogsReceiver().pausedByFocusLoss);
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		waitFor(() -> core.getPlayerState() == 1);
	}

	@Test
	public void aLastingLossPausesForGood() throws Exception {
		play(track("g.mp3", 60));
		focusChange(AudioManager.AUDIOFOCUS_LOSS);
		waitFor(() -> core.getPlayerState() == 2);
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		settle();
		assertEquals(2, core.getPlayerState());
	}

	private void headset(boolean on) {
		am.setWiredHeadsetOn(on);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0)
				.setComponent(new ComponentName(app, ManifestHeadsetPlugReceiver.class)));
	}

	@Test
	public void theHeadsetPluggedBackInResumesWithTheSetting() throws Exception {
		TypedPrefs.resume_on_headset = true;
		am.setWiredHeadsetOn(true);
		core.getCrashLogger().handler.obtainMessage(1).sendToTarget();
		waitFor(() -> core.getCrashLogger().getOutputType() == 0);
		play(track("h.mp3", 60));
		headset(false);
		waitFor(() -> core.getPlayerState() == 2);

		headset(true);
		waitFor(() -> core.getPlayerState() == 1);
	}

	@Test
	public void theScreenTurningOnWhilePlayingOpensTheLockScreenPlayer() throws Exception {
		Prefs.showLockScreen.set(true);
		play(track("l.mp3", 60));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		settle();
		waitFor(() -> true);

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("ls", false));
	}
}
