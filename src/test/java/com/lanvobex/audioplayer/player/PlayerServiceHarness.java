package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * PlayerService as the tests run it: started, sent the public API's commands, its loopers run until a condition
 * holds. The audio core is the stand-in of stubs/: a file plays as 16 bytes a millisecond.
 */
public abstract class PlayerServiceHarness {
	protected static final String API_COMMAND = "com.lanvobex.audioplayer.API_COMMAND";

	protected ServiceController<PlayerService> controller;
	protected PlayerServiceCore core;
	/** The main screen that launchMain launched */
	protected org.robolectric.android.controller.ActivityController<com.lanvobex.audioplayer.MainActivity> mainScreen;

	public void startService() {
		controller = Robolectric.buildService(PlayerService.class).create();
		core = controller.get().getServiceCore();
		assertNotNull("the core starts", core);
		waitFor(() -> core.getForegroundHelper().getReadyPipeline() != null);
	}

	/** The test's windows closed while its looper stands: a traversal of theirs left pending would run into the next test's looper */
	@After
	public void closeWindows() {
		android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
		for(android.view.View root : new java.util.ArrayList<>(windows.getWindowViews())) windows.removeView(root, true);
	}

	@After
	public void stopService() {
		if(controller != null) controller.destroy();
		controller = null;
		System.clearProperty("robolectric.createActivityContexts");
	}

	/** The main screen, launched while track plays (or with nothing playing, for null) */
	protected com.lanvobex.audioplayer.MainActivity launchMain(Uri track) {
		if(track != null) play(track);
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		com.lanvobex.audioplayer.MainActivity main = (mainScreen = Robolectric.buildActivity(com.lanvobex.audioplayer.MainActivity.class).setup()).get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Runs the player's loopers until condition holds, for at most 20 s. */
	protected void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleLoopers();
			try { Thread.sleep(10); } catch(InterruptedException e) { throw new RuntimeException(e); }
		}
		idleLoopers();
	}

	/** Runs the player's thread, the notification's own (unless a test holds it) and the main looper until each is idle. */
	private void idleLoopers() {
		shadowOf(core.getPlayerThread().getLooper()).idle();
		lib.PlayerHandler notifications = core.getPlayerHandler();
		if(notifications != null && !shadowOf(notifications.getLooper()).isPaused()) shadowOf(notifications.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's other threads post to the main looper for about 0.6 s, running what they post. */
	protected static void settle() throws InterruptedException {
		for(int i = 0; i < 30; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void command(Intent i) {
		// Commands closer than 200 ms apart are taken as a key's repeat and dropped
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		controller.withIntent(i).startCommand(0, 1);
		shadowOf(core.getPlayerThread().getLooper()).idle();
	}

	protected void command(int cmd, Intent extras) {
		command((extras != null ? extras : new Intent()).setAction(API_COMMAND).putExtra("cmd", cmd));
	}

	/** The main screen binds PlayerService; under Robolectric no binding is handed on (not a null binder) until a test hands one. */
	public static void bindingPending() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, PlayerService.class));
	}

	/** A track of seconds length for the stand-in, in the cache folder. */
	protected static Uri track(String name, int seconds) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		f.getParentFile().mkdirs();
		try(RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(seconds * 16000L);
		}
		return Uri.fromFile(f);
	}

	/** Plays uri, as an API command opens it. */
	protected void play(Uri uri) {
		command(20, new Intent().setData(uri));
		waitFor(() -> core.getPlayerState() == 1);
	}

	/** PlayerService created and handed start at once, as the system starts it, before its pipeline is ready. */
	protected void coldStart(Intent start) {
		controller = Robolectric.buildService(PlayerService.class).create().withIntent(start).startCommand(0, 1);
		core = controller.get().getServiceCore();
	}

	/** A track of the library: file 7, "Harbour Lights" by Nora Quill on "Paper Boats", in the cache's lib folder. */
	protected Uri libraryTrack() throws Exception {
		String dir = new File(track("lib/Harbour Lights.mp3", 30).getPath()).getParent() + "/";
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider)RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'lib', ?, ?, 0, '/', 1, 1, 0)", new Object[]{dir, dir});
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1, 'Nora Quill', 'Nora Quill')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id, num_files) VALUES (1, 'Paper Boats', 'Paper Boats', 1, 1)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, album_id, artist_id, duration, created_at) VALUES (7, 1, 'Harbour Lights.mp3', 1, 'Harbour Lights', 1, 1, 30000, 1)");
		return unnamed.RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri().buildUpon().appendEncodedPath("7").build();
	}

	/**
	 * Beside libraryTrack's file 7 (30 s), file 8 "Low Tide" (2 s) in its folder and album, and folder 2 "more" with
	 * album 2 "Night Ferry" of file 9 "Dock Song" (2 s). The uri of folder 1's files.
	 */
	protected Uri libraryAlbums() throws Exception {
		libraryTrack();
		String more = new File(track("more/Dock Song.mp3", 2).getPath()).getParent() + "/";
		track("lib/Low Tide.mp3", 2);
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider)RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("UPDATE folders SET num_files=2, num_all_files=2");
		db.execSQL("UPDATE albums SET num_files=2");
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (2, 'more', ?, ?, 0, '/', 1, 1, 0)", new Object[]{more, more});
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id, num_files) VALUES (2, 'Night Ferry', 'Night Ferry', 1, 1)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, album_id, artist_id, duration, created_at) VALUES"
				+ " (8, 1, 'Low Tide.mp3', 2, 'Low Tide', 1, 1, 2000, 2), (9, 2, 'Dock Song.mp3', 1, 'Dock Song', 2, 1, 2000, 3)");
		return core.getCrossfadeHelper().library.folders.getContentUri().buildUpon().appendEncodedPath("1/files").build();
	}

	/** Runs the player's clock on past the playing track's end, a second at a time, until condition holds */
	protected void playOnUntil(java.util.function.BooleanSupplier condition) {
		for(int s = 0; s < 40 && !condition.getAsBoolean(); s++) {
			shadowOf(core.getPlayerThread().getLooper()).idleFor(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(condition);
	}

	/** The next service start for action, as the app's receivers and widgets hand it on. */
	protected static Intent startedService(String action) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while(!action.equals(started.getAction()));
		return started;
	}
}
