package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceFragment;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.audioplayer.preference.SettingsRowsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Status lib on in the Notification settings: a tap on the playing notification shows the playing track's list. */
@RunWith(RobolectricTestRunner.class)
public class ShowCurrentFromNotificationTest extends PlayerServiceHarness {
	@Test
	public void withStatusLibTheNotificationsTapShowsThePlayingTracksList() throws Exception {
		startService();
		android.net.Uri folder = libraryAlbums();
		PreferenceFragment notify = SettingsRowsTest.openPage("ui_notify");
		SettingsRowsTest.touch(notify, "status_lib");
		play(folder.buildUpon().appendEncodedPath("8").build()); // Low Tide
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send(); // as the status bar does on a tap
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT", tapped.getAction());
		ResolveInfo started = app.getPackageManager().resolveActivity(tapped, 0); // the declared activity the system starts
		assertEquals(MainActivity.class.getName(), started == null ? tapped.getComponent().getClassName() + " (not declared)" : started.activityInfo.name);
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		ListWidget list = Robolectric.buildActivity(MainActivity.class, tapped).setup().get().findViewById(R.id.bus_library);
		ShowCurrentTest.settleList();
		assertTrue(ShowCurrentTest.showsRow(list, "Low Tide"));
	}
}
