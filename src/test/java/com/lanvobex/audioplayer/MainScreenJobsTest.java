package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.FastTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/**
 * The launched main screen's own controls, by finger: the nav bar opens the library's pages, the library's root lists
 * the lists turned on in the list options under their names, the More panel opens the settings and the shown page's
 * list options, and a running main screen takes a new intent.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest {
	private Application app;
	private ActivityController<MainActivity> controller;
	private ListWidget list;

	private MainActivity start() {
		app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES"
				+ " (7, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/', 2, 2, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, tag_status, created_at) VALUES"
				+ " (1, 7, '01 Harbour.mp3', 'Harbour', 1, 1, 1), (2, 7, '02 Tide.mp3', 'Tide', 2, 1, 2)");
		// An activity's context is a display's, as on a device (the main screen reads its display's corners).
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		list = controller.get().findViewById(R.id.bus_library);
		idle();
		return controller.get();
	}

	/** The main thread and the data thread, until the list's rows show */
	private void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}

	public static void draw(android.app.Activity main, java.io.File file) {
		View decor = main.getWindow().getDecorView();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger's tap on the view's middle: down and up on the window at its place */
	public static void tap(View view) {
		press(view, 50);
	}

	/** A finger's long press on the view's middle */
	public static void longPress(View view) {
		press(view, 1000);
	}

	private static void press(View view, long heldMs) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = android.os.SystemClock.uptimeMillis();
		View window = view.getRootView();
		assertEquals(true, window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0)));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(heldMs));
		window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + heldMs, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The brightest red of the pixels that view draws (its own, without what lies under it) */
	public static int brightest(View text) {
		android.graphics.Bitmap row = android.graphics.Bitmap.createBitmap(text.getWidth(), text.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		text.draw(new android.graphics.Canvas(row));
		int[] pixels = new int[row.getWidth() * row.getHeight()];
		row.getPixels(pixels, 0, row.getWidth(), 0, 0, row.getWidth(), row.getHeight());
		int brightest = 0;
		for (int p : pixels) brightest = Math.max(brightest, Math.min(android.graphics.Color.red(p), android.graphics.Color.alpha(p)));
		return brightest;
	}

	private String rowText(int i) {
		return ((FastTextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void theNavBarsFoldersAndFilesOpenTheirLibraryPages() {
		MainActivity main = start();
		RestLibrary lib = RestLibrary.get(app);
		View folders = main.findViewById(R.id.navbutton_folders), files = main.findViewById(R.id.navbutton_files);

		// A long press on folders opens the library's root.
		longPress(folders);
		idle();
		assertEquals(lib.rootUri, list.getStateValue(R.id.uri));

		// On the default settings a tap selects: files opens the files list, folders the folders list.
		tap(files);
		idle();
		assertEquals(lib.files.getContentUri(), list.getStateValue(R.id.uri));
		assertEquals("Harbour", rowText(0));
		assertEquals("Tide", rowText(1));
		tap(folders);
		idle();
		assertEquals(lib.folders.getContentUri(), list.getStateValue(R.id.uri));
		assertEquals("Music", rowText(0));
	}

	@Test
	public void theRootListsTheListsTurnedOnInTheListOptionsUnderTheirNames() {
		MainActivity main = start();
		// The list options write the setting through the app-wide preferences.
		SharedPreferences prefs = (SharedPreferences) app.getSystemService("__prefs");
		prefs.edit().putInt("library_lists", 1 | 4 | 8).commit(); // folders, albums, artists
		assertEquals(1 | 4 | 8, TypedPrefs.library_lists);

		longPress(main.findViewById(R.id.navbutton_folders));
		idle();
		assertEquals(3, list.getChildCount());
		String[] labels = {"Folders", "Albums", "Artists"};
		for (int i = 0; i < 3; i++) assertEquals(labels[i], rowText(i));
		draw(main, new java.io.File("target/main-library-root.png"));
		// The rows' text reads light on the dark screen: its brightest drawn pixel is near white.
		assertEquals(true, brightest(((ViewGroup) list.getChildAt(0)).getChildAt(0)) > 0xC0);

		// A row opens its list; the nav bar goes back to the root, whose rows open the others.
		list.onChildViewClicked(list.getChildAt(1));
		idle();
		assertEquals(RestLibrary.get(app).albums.getContentUri(), list.getStateValue(R.id.uri));
		longPress(main.findViewById(R.id.navbutton_folders));
		idle();
		assertEquals(RestLibrary.get(app).rootUri, list.getStateValue(R.id.uri));
		assertEquals("Artists", rowText(2));
		list.onChildViewClicked(list.getChildAt(0));
		idle();
		assertEquals(RestLibrary.get(app).folders.getContentUri(), list.getStateValue(R.id.uri));
		assertEquals("Music", rowText(0));
	}

	@Test
	public void backFromAListPageShowsTheRootAgain() {
		MainActivity main = start();
		((SharedPreferences) app.getSystemService("__prefs")).edit().putInt("library_lists", 1 | 4).commit(); // folders, albums
		longPress(main.findViewById(R.id.navbutton_folders));
		idle();
		list.onChildViewClicked(list.getChildAt(1));
		idle();
		assertEquals(RestLibrary.get(app).albums.getContentUri(), list.getStateValue(R.id.uri));

		main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(RestLibrary.get(app).rootUri, list.getStateValue(R.id.uri));
		assertEquals("Albums", rowText(1));
	}

	@Test
	public void theMorePanelsSettingsEntryOpensTheSettings() {
		MainActivity main = start();
		View settings = main.findViewById(R.id.more_settings);
		assertEquals(false, settings.isShown());
		tap(main.findViewById(R.id.navbutton_more));
		assertEquals(true, settings.isShown());

		tap(settings);
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		while (started != null && !started.getComponent().getClassName().endsWith("SettingsActivity")) started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.lanvobex.audioplayer.preference.SettingsActivity", started.getComponent().getClassName());
	}

	@Test
	public void theMorePanelsListOptionsEntryOpensTheShownPagesOptions() {
		MainActivity main = start();
		tap(main.findViewById(R.id.navbutton_files));
		idle();
		tap(main.findViewById(R.id.navbutton_more));
		tap(main.findViewById(R.id.more_list_opts));
		Intent started = shadowOf(app).getNextStartedActivity();
		while (started != null && !started.getComponent().getClassName().endsWith("ListOptsActivity")) started = shadowOf(app).getNextStartedActivity();
		assertEquals(RestLibrary.get(app).files.getContentUri(), started.getData());
	}

	@Test
	public void aRunningMainScreenTakesANewIntent() {
		start();
		Uri files = RestLibrary.get(app).files.getContentUri();
		controller.newIntent(new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", files, app, MainActivity.class));
		idle();
		assertEquals(files, list.getStateValue(R.id.uri));
	}
}
