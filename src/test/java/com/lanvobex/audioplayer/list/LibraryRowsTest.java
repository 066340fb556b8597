package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanFiles;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.player.list.AAImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.ExecutorProvider;
import unnamed.MessageBus;
import unnamed.RestLibrary;

/** Library pages by a finger from the launched main screen, over a scanned library of tagged songs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryRowsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private MainActivity main;
	private ListWidget list;
	private final List<Object> played = new ArrayList<>();

	/** Artists -> Ann's row opens her two tracks (artists/<id>/files), and a tap on one plays it; Genres -> Jazz's row opens its thirty */
	@Test
	public void anArtistsOrAGenresRowOpensItsTracksWhichPlay() throws Exception {
		RestLibrary library = open(RestLibrary.get(RuntimeEnvironment.getApplication()).artistsList.getContentUri());
		tap(row("Ann"));
		assertEquals("Harbour", title(list.getChildAt(0)));
		assertEquals("Lighthouse", title(list.getChildAt(1)));
		tap(row("Lighthouse"));
		assertEquals(1, played.size());
		assertEquals(java.util.Arrays.asList("artists", id("artists", "artist", "Ann"), "files", id("folder_files", "title_tag", "Lighthouse")),
				((Uri) played.get(0)).getPathSegments());

		main.onNewIntent(new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", library.genreTable.getContentUri(), app, MainActivity.class));
		for (int i = 0; i < 30; i++) idle();
		tap(row("Jazz"));
		assertEquals(30, list.getCount());
		assertEquals("Night 01", title(list.getChildAt(0)));
	}

	/** The albums page's rows, and an album's track rows, show the album's folder.jpg (drawn to target/album-tracks.png) */
	@Test
	public void rowsShowTheAlbumsArt() throws Exception {
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).albums.getContentUri());
		assertTrue(showsTheCover(row("Days")));
		tap(row("Days"));
		assertTrue(showsTheCover(row("Lighthouse")));
		StartTest.writeScreen(main, new File("target/album-tracks.png"));
	}

	/** Whether the row's album art, once the art loader has delivered it, is the blue 64 px cover */
	private boolean showsTheCover(View row) throws InterruptedException {
		AAImageView art = row.findViewById(R.id.res_7f0d0014);
		for (int i = 0; i < 100 && (art.getBitmap() == null || art.getBitmap().getWidth() != 64); i++) {
			Thread.sleep(20);
			idle();
		}
		int px = art.getBitmap().getPixel(32, 32);
		return art.getBitmap().getWidth() == 64 && android.graphics.Color.blue(px) > 200 && android.graphics.Color.red(px) < 80;
	}

	private String id(String table, String column, String value) {
		return android.database.DatabaseUtils.stringForQuery(ScanFiles.db(app), "SELECT _id FROM " + table + " WHERE " + column + "=?", new String[] {value});
	}

	/** Two scanned folders: Days by Ann (Rock, two songs, a folder.jpg), Nights by Bob (Jazz, count songs); the main screen opened on uri */
	private RestLibrary open(Uri uri) throws Exception {
		app = (Application) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = tmp.newFolder("Music"), days = new File(music, "Days"), nights = new File(music, "Nights");
		days.mkdir();
		nights.mkdir();
		ScanFiles.mp3(new File(days, "01 Harbour.mp3"), "TIT2", "Harbour", "TPE1", "Ann", "TALB", "Days", "TCON", "Rock", "TRCK", "1");
		ScanFiles.mp3(new File(days, "02 Lighthouse.mp3"), "TIT2", "Lighthouse", "TPE1", "Ann", "TALB", "Days", "TCON", "Rock", "TRCK", "2");
		android.graphics.Bitmap cover = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xFF2040E0);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(days, "folder.jpg"))) {
			cover.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		for (int i = 1; i <= 30; i++) {
			String n = String.format("%02d", i);
			ScanFiles.mp3(new File(nights, n + " Night " + n + ".mp3"), "TIT2", "Night " + n, "TPE1", "Bob", "TALB", "Nights", "TCON", "Jazz", "TRCK", "" + i);
		}
		TypedPrefs.folders = music.getAbsolutePath();
		ScanFiles.run(app, new Intent(app, com.lanvobex.audioplayer.scanner.ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_DIRS")
				.putExtra("cause", "test").putExtra("onlyIfEmpty", false));
		MessageBus.MessageBusHelper.getBus(app, R.id.bus_player_cmd).subscribe((MessageBus.BusMessageListener) (bus, msg, arg1, arg2, obj) -> {
			if (msg == 2131558602) played.add(obj);
		});
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", uri, app, MainActivity.class)).setup().get();
		list = main.findViewById(R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) idle();
		for (int i = 0; i < 10; i++) idle();
		System.clearProperty("robolectric.createActivityContexts");
		return RestLibrary.get(app);
	}

	static String title(View v) {
		if (v instanceof FastTextView) return String.valueOf(((FastTextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = title(((ViewGroup) v).getChildAt(i));
				if (t != null) return t;
			}
		}
		return null;
	}

	private View row(String title) {
		for (int i = 0; i < list.getChildCount(); i++) if (title.equals(title(list.getChildAt(i)))) return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	/** A finger's tap on the view's middle, down and up on the window */
	private void tap(View view) {
		View root = main.getWindow().getDecorView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		for (int i = 0; i < 30; i++) idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}
}
