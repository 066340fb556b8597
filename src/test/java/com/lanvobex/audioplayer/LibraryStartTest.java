package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.lanvobex.audioplayer.list.ListWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/**
 * The launcher opened with the open-library action hands it on to the main screen, which opens that list by
 * itself: its pager reports idle, so the page request is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {
	@Test
	public void theLauncherWithTheOpenLibraryActionOpensThatList() throws Exception {
		System.setProperty("robolectric.createActivityContexts", "true");
		Application app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES"
				+ " (1, 'Music', '/music/', '/music/', 0, '/', 2, 2, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES (1, 1, 'a.mp3', 1, 'A', 1), (2, 1, 'b.mp3', 2, 'B', 2)");
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		Uri files = RestLibrary.get(app).files.getContentUri();

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class,
				new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", files, app, StartupActivity.class)).setup().get();
		Intent toMain = null;
		for (int i = 0; i < 100 && toMain == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			toMain = shadowOf(startup).getNextStartedActivity();
		}
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		ListWidget list = Robolectric.buildActivity(MainActivity.class, toMain).setup().get().findViewById(R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}

		assertEquals(files, list.getStateValue(R.id.uri));
		assertEquals(2, list.getChildCount());
		System.clearProperty("robolectric.createActivityContexts");
	}

	/** A search action opens the library's search list filtered by its query */
	@Test
	public void aSearchActionOpensTheSearchListWithItsQuery() {
		System.setProperty("robolectric.createActivityContexts", "true");
		Application app = (Application) RuntimeEnvironment.getApplication();
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		ListWidget list = Robolectric.buildActivity(MainActivity.class,
				new Intent("android.intent.action.SEARCH", null, app, MainActivity.class).putExtra("query", "Tide")).setup().get().findViewById(R.id.bus_library);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(RestLibrary.get(app).searchProvider.getContentUri(), list.getStateValue(R.id.uri));
		assertEquals("Tide", list.getSearchText());
		System.clearProperty("robolectric.createActivityContexts");
	}
}
