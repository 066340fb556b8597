package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lanvobex.audioplayer.PowerampAPIActivity;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The public API activity, started as another app starts it: by an action that the manifest declares for it. */
@RunWith(RobolectricTestRunner.class)
public class ApiActivityTest extends PlayerServiceHarness {
	/** Starts the API activity through the manifest's resolution of intent; it finishes at once. */
	private static void startDeclared(Intent intent) {
		ComponentName declared = null;
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
			if (PowerampAPIActivity.class.getName().equals(info.activityInfo.name)) declared = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		assertNotNull("declared for " + intent.getAction(), declared);
		ActivityController<PowerampAPIActivity> c = Robolectric.buildActivity(PowerampAPIActivity.class, new Intent(intent).setComponent(declared)).create();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void apiCommandReachesThePlayerAndPlays() throws Exception {
		startService();
		startDeclared(new Intent(API_COMMAND).putExtra("cmd", 20).putExtra("pak", "other.app").setData(track("api/Night Ferry.mp3", 20)));

		Intent started = startedService(API_COMMAND);
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		command(started);
		waitFor(() -> core.getPlayerState() == 1);
	}

	@Test
	public void scanActionStartsTheScanAndDataActionGoesToTheApiReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		startDeclared(new Intent("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").putExtra("pak", "other.app"));
		assertEquals(ScanDispatcherService.class.getName(), startedService("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").getComponent().getClassName());

		startDeclared(new Intent("com.lanvobex.audioplayer.ACTION_RELOAD_DATA").putExtra("table", "files"));
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.lanvobex.audioplayer.ACTION_RELOAD_DATA", sent.getAction());
		assertEquals(PowerampAPIReceiver.class.getName(), sent.getComponent().getClassName());
	}
}
