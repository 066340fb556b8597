package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: the manifest's Application and launcher on a fresh install. The launcher asks for the permissions the
 * application lists, hands on to MainActivity, which offers the music-folder choice; the screen it reaches is drawn
 * to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void freshInstallAsksPermissionsReachesMainScreenAndOffersMusicFolders() throws Exception {
		// An activity's context is a display's, as on a device (the main screen reads its display's corners).
		System.setProperty("robolectric.createActivityContexts", "true");
		android.app.Application app = RuntimeEnvironment.getApplication();
		assertEquals(Application.class, app.getClass());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);
		assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		// The startup dialogs wait for the resumed activity's animation time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

		// First run: the system is asked for the permissions the application lists.
		String[] perms = ((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false);
		ShadowActivity.PermissionsRequest request = shadowOf(startup).getLastRequestedPermission();
		assertNotNull(request);
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(perms)));
		shadowOf(app).grantPermissions(perms);
		// The main screen offers the music folders once the music can be read.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		int[] granted = new int[perms.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		startup.onRequestPermissionsResult(request.requestCode, perms, granted);
		shadowOf(startup).getNextStartedActivity(); // the system's permission dialog

		// The startup work runs on its own thread, then the progress scene shows for its minimum time.
		Intent toMain = null;
		for (int i = 0; i < 100 && toMain == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			toMain = shadowOf(startup).getNextStartedActivity();
		}
		assertNotNull(toMain);
		assertEquals(new ComponentName(app, MainActivity.class), toMain.getComponent());
		assertTrue(startup.isFinishing());

		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent folders = shadowOf(main).getNextStartedActivity();
		assertNotNull(folders);
		assertEquals("com.lanvobex.audioplayer.dialogs.MusicFoldersActivity", folders.getComponent().getClassName());

		// The player panel shows the track the player makes current.
		((Application) app).getMsgBus(R.id.bus_player).post(R.id.msg_player_track_changed, 0, 0,
				lib.TrackInfo.ofFile("/sdcard/Music/Morning Tune.mp3", "Morning Tune", 180, unnamed.RestLibrary.get(app).queueEntity, 0));
		assertEquals("Morning Tune", ((com.lanvobex.widget.FastTextView) main.findViewById(R.id.title)).getText());

		writeScreen(main, new File("target/start-screen.png"));
		// It is drawn below the window's action bar, not under it.
		int[] at = new int[2];
		main.findViewById(R.id.title).getLocationInWindow(at);
		assertTrue(at[1] >= main.getActionBar().getHeight() && main.getActionBar().getHeight() > 0);
		System.clearProperty("robolectric.createActivityContexts");
	}

	private static void writeScreen(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int w = decor.getWidth() > 0 ? decor.getWidth() : 1080, h = decor.getHeight() > 0 ? decor.getHeight() : 1920;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}
}
