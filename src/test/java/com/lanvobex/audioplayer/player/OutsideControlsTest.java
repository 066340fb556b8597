package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;


import com.lanvobex.audioplayer.ServiceStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Commands from outside the app, from the components the manifest declares for them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OutsideControlsTest {
	private static final String API_COMMAND = "com.lanvobex.audioplayer.API_COMMAND";

	@Test
	public void apiCommandToTheActivityStartsThePlayerServiceWithItsExtras() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(API_COMMAND).putExtra("cmd", 4).putExtra("pak", "other.app");
		ActivityController<ServiceStartActivity> c = Robolectric.buildActivity(ServiceStartActivity.class, intent).create();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName("com.lanvobex.audioplayer", "com.lanvobex.audioplayer.player.PlayerService"), started.getComponent());
		assertEquals(API_COMMAND, started.getAction());
		assertEquals(4, started.getIntExtra("cmd", 0));
		assertEquals("other.app", started.getStringExtra("pak"));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void otherActionsStartNothingAndTheActivityStillFinishes() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<ServiceStartActivity> c = Robolectric.buildActivity(ServiceStartActivity.class, new Intent("other.ACTION")).create();

		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void debugReceiverLogsTheIntentAndItsExtras() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(API_COMMAND).setComponent(new ComponentName(app, DebugReceiver.class)).putExtra("cmd", 17));
		shadowOf(Looper.getMainLooper()).idle();

		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugReceiver")) {
			logged |= item.type == Log.WARN && item.msg.contains(API_COMMAND) && item.msg.contains("cmd=17 Integer");
		}
		assertTrue(logged);
	}
}
