package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lanvobex.audioplayer.dialogs.MusicFoldersActivity;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.scanner.ScanFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The start, as the system runs it: the manifest's Application, the launcher, the system's permission dialog granting
 * what the launcher asks for and the manifest declares, the main screen bound to the player service. A fresh install
 * offers the music folders, whose choice, made by finger, is scanned. The main screen is drawn to target/start-screen.png. Its helpers
 * serve StartScanAndCrashTest and MusicFoldersActivityTest (classes of their own: a fresh install's first start is the first in its process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	static ServiceController<PlayerService> player;

	@After
	public void tearDown() {
		stopPlayer();
	}

	public static void stopPlayer() {
		if (player != null) player.destroy();
		player = null;
		System.clearProperty("robolectric.createActivityContexts");
	}

	/** The launcher, started as the home screen starts it */
	static StartupActivity launcher(android.app.Application app) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
	}

	/** Runs the start's work until it starts the given screen; that screen's intent, or null */
	public static Intent awaitStart(Activity startup, Class<?> screen) throws InterruptedException {
		ComponentName wanted = new ComponentName(startup, screen);
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Intent started; (started = shadowOf(startup).getNextStartedActivity()) != null; ) {
				if (wanted.equals(started.getComponent())) return started;
			}
		}
		return null;
	}

	/**
	 * The launcher on a fresh install: the system's dialog grants what it asks for, where the manifest declares it (the
	 * system denies the rest). The main screen's intent that the launcher hands on to.
	 */
	public static Intent start(android.app.Application app) throws Exception {
		StartupActivity startup = launcher(app);
		// The startup dialogs wait for the resumed activity's animation time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowActivity.PermissionsRequest request = shadowOf(startup).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(Arrays.asList(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false)), Arrays.asList(request.requestedPermissions));
		List<String> declared = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			assertTrue(request.requestedPermissions[i], declared.contains(request.requestedPermissions[i]));
			shadowOf(app).grantPermissions(request.requestedPermissions[i]);
		}
		startup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

		// The startup work runs on its own thread, then the progress scene shows for its minimum time.
		Intent toMain = awaitStart(startup, MainActivity.class);
		assertNotNull(toMain);
		assertTrue(startup.isFinishing());
		return toMain;
	}

	/** The main screen, its binding of PlayerService answered with the binder of the service it creates */
	public static MainActivity main(android.app.Application app, Intent toMain) {
		ComponentName service = new ComponentName(app, PlayerService.class);
		player = Robolectric.buildService(PlayerService.class, new Intent().setComponent(service)).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service,
				player.get().onBind(new Intent().setComponent(service)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** An invented song in the storage's Music folder, which is mounted */
	public static File song() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		ScanFiles.mp3(new File(music, "Morning Tune.mp3"), "TIT2", "Morning Tune", "TPE1", "Ann", "TLEN", "200000");
		return music;
	}

	/** The scan request that the app started for cause, as the system hands it to the scan service */
	public static void runScan(android.app.Application app, String cause) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if ("com.lanvobex.audioplayer.ACTION_SCAN_DIRS".equals(started.getAction()) && cause.equals(started.getStringExtra("cause"))) {
				ScanFiles.run(app, started);
				return;
			}
		}
		throw new AssertionError("no scan: " + cause);
	}

	static long tracks(android.app.Application app, String title) {
		return android.database.DatabaseUtils.longForQuery(ScanFiles.db(app), "SELECT COUNT(*) FROM folder_files WHERE title_tag=?", new String[] {title});
	}

	@Test
	public void freshInstallAsksForTheMusicOffersTheFoldersAndScansTheChoice() throws Exception {
		// An activity's context is a display's, as on a device (the main screen reads its display's corners).
		System.setProperty("robolectric.createActivityContexts", "true");
		android.app.Application app = RuntimeEnvironment.getApplication();
		assertEquals(Application.class, app.getClass());
		song();

		Intent toMain = start(app);
		assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO));
		MainActivity main = main(app, toMain);
		Intent folders = awaitStart(main, MusicFoldersActivity.class);
		assertNotNull(folders);

		// The player panel shows the track the player makes current.
		((Application) app).getMsgBus(R.id.bus_player).post(R.id.msg_player_track_changed, 0, 0,
				lib.TrackInfo.ofFile("/sdcard/Music/Morning Tune.mp3", "Morning Tune", 180, unnamed.RestLibrary.get(app).queueEntity, 0));
		assertEquals("Morning Tune", ((com.lanvobex.widget.FastTextView) main.findViewById(R.id.title)).getText());
		writeScreen(main, new File("target/start-screen.png"));
		// It is drawn below the window's action bar, not under it.
		int[] at = new int[2];
		main.findViewById(R.id.title).getLocationInWindow(at);
		assertTrue(at[1] >= main.getActionBar().getHeight() && main.getActionBar().getHeight() > 0);

		// The folder choice by finger: Music alone, accepted; its scan fills the library.
		com.lanvobex.audioplayer.dialogs.FolderChoice.acceptOnly(Robolectric.buildActivity(MusicFoldersActivity.class, folders).setup().get(), "Music");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Music").getPath() + "/", com.lanvobex.audioplayer.preference.TypedPrefs.folders);
		runScan(app, "folders selected");
		assertEquals(1, tracks(app, "Morning Tune"));
	}

	public static void writeScreen(Activity activity, File file) throws Exception {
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
