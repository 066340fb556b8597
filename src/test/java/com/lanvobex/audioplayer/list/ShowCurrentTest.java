package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.FastTextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ExecutorProvider;

/** Show-current (the widget's or the notification's) while a track far down a folder of 30 plays: the main screen shows its row. */
@RunWith(RobolectricTestRunner.class)
public class ShowCurrentTest extends PlayerServiceHarness {
	/** The folders page shown, show-current opens the playing track's folder at its row */
	@Test
	public void showCurrentOverAShownPageShowsThePlayingRow() throws Exception {
		startService();
		Uri folder = folderOfThirty();
		play(folder.buildUpon().appendEncodedPath("28").build());
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY",
				core.getCrossfadeHelper().library.folders.getContentUri(), RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		ListWidget list = main.findViewById(R.id.bus_library);
		settleList();
		main.onNewIntent(new Intent("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT").setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		settleList();
		assertTrue(showsRow(list, "Track 28"));
	}

	/** The playing track's folder page left at its top, Back to the folders page: show-current brings the playing row into view, marked */
	@Test
	public void showCurrentOverTheFolderLeftAtItsTopShowsThePlayingRow() throws Exception {
		MainActivity main = folderPageAtItsTop();
		ListWidget list = main.findViewById(R.id.bus_library);
		main.onBackPressed(); // the folders page
		settleList();
		main.onNewIntent(new Intent("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT").setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		settleList();
		assertShowsMarked(list, "Track 22");
	}

	/** The playing track's folder page shown at its top: show-current brings the playing row into view, marked */
	@Test
	public void showCurrentOverItsOwnFolderAtItsTopShowsThePlayingRow() throws Exception {
		MainActivity main = folderPageAtItsTop();
		ListWidget list = main.findViewById(R.id.bus_library);
		main.onNewIntent(new Intent("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT").setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		settleList();
		assertShowsMarked(list, "Track 22");
	}

	/** Track 22 of the thirty playing, the main screen launched on its folder's page, which stands at its top */
	private MainActivity folderPageAtItsTop() throws Exception {
		startService();
		Uri folder = folderOfThirty();
		play(folder.buildUpon().appendEncodedPath("22").build());
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY",
				folder, RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		ListWidget list = main.findViewById(R.id.bus_library);
		settleList();
		assertFalse(showsRow(list, "Track 22")); // the folder's page at its top
		return main;
	}

	/** The list shows the row titled title within its height, and marks it alone */
	private static void assertShowsMarked(ListWidget list, String title) {
		assertTrue(showsRow(list, title));
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof android.view.ViewGroup && ((android.view.ViewGroup) v).getChildAt(0) instanceof FastTextView)
				assertEquals(title.equals(String.valueOf(((FastTextView) ((android.view.ViewGroup) v).getChildAt(0)).getText())), v.isActivated());
		}
	}

	/** A fresh launch: the widget's show-current goes through the startup to the main screen, which opens at the playing row */
	@Test
	public void showCurrentOnAFreshLaunchShowsThePlayingRow() throws Exception {
		startService();
		play(folderOfThirty().buildUpon().appendEncodedPath("28").build());
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		Intent tapped = new Intent("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT").setComponent(new android.content.ComponentName(app.getPackageName(),
				"com.lanvobex.audioplayer.StartupActivity")).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Intent toMain = com.lanvobex.audioplayer.StartTest.awaitStart(Robolectric.buildActivity(com.lanvobex.audioplayer.StartupActivity.class, tapped).setup().get(), MainActivity.class);
		System.setProperty("robolectric.createActivityContexts", "true");
		bindingPending(); // the main screen binds the player service
		ListWidget list = Robolectric.buildActivity(MainActivity.class, toMain).setup().get().findViewById(R.id.bus_library);
		settleList();
		assertTrue(showsRow(list, "Track 28"));
	}

	/** Whether the list shows the row titled title within its height */
	static boolean showsRow(ListWidget list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof android.view.ViewGroup && ((android.view.ViewGroup) v).getChildAt(0) instanceof FastTextView
					&& title.equals(String.valueOf(((FastTextView) ((android.view.ViewGroup) v).getChildAt(0)).getText()))) {
				return v.getVisibility() == View.VISIBLE && v.getTranslationY() >= 0 && v.getTranslationY() + v.getHeight() <= list.getHeight();
			}
		}
		return false;
	}

	static void settleList() throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			shadowOf(((ExecutorProvider) RuntimeEnvironment.getApplication().getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}

	/** Folder 1 of 30 tracks, "Track 01" to "Track 30" (ids 1 to 30, 30 s each); the uri of its files */
	private Uri folderOfThirty() throws Exception {
		String dir = new File(track("thirty/Track 01.mp3", 30).getPath()).getParent() + "/";
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'thirty', ?, ?, 0, '/', 30, 30, 0)", new Object[] {dir, dir});
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1, 'Nora Quill', 'Nora Quill')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id, num_files) VALUES (1, 'Thirty', 'Thirty', 1, 30)");
		for (int i = 1; i <= 30; i++) {
			String n = String.format("%02d", i);
			if (i > 1) track("thirty/Track " + n + ".mp3", 30);
			db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, album_id, artist_id, duration, created_at) VALUES (?, 1, ?, ?, ?, 1, 1, 30000, ?)",
					new Object[] {i, "Track " + n + ".mp3", i, "Track " + n, i});
		}
		return core.getCrossfadeHelper().library.folders.getContentUri().buildUpon().appendEncodedPath("1/files").build();
	}
}
