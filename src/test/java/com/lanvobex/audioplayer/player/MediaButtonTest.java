package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Media buttons reach the player service as the public API's commands, through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaButtonTest {
	private Intent press(int keyCode, int action) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, PSMediaButtonReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void keysBecomeCommandsToThePlayerService() {
		Intent started = press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
		assertEquals("com.lanvobex.audioplayer.player.PlayerService", started.getComponent().getClassName());
		assertEquals("com.lanvobex.audioplayer.API_COMMAND", started.getAction());
		assertEquals(1, started.getIntExtra("cmd", 0));
		assertEquals(4, press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN).getIntExtra("cmd", 0));
		assertEquals(5, press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN).getIntExtra("cmd", 0));
	}

	@Test
	public void releasesAndOtherKeysSendNothing() {
		assertNull(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP));
		assertNull(press(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN));
	}
}
