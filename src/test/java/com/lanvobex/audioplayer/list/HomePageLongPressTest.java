package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/** The library home page's rows take no selection: a finger's long press opens no selection menu, and a tap still opens the row's list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePageLongPressTest {
	private Application app;

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void aLongPressOnAHomeRowSelectsNothingAndATapOpensItsList() {
		app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES"
				+ " (7, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/', 1, 1, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, tag_status, created_at) VALUES (1, 7, '01 Harbour.mp3', 'Harbour', 1, 1, 1)");
		((SharedPreferences) app.getSystemService("__prefs")).edit().putInt("library_lists", 1 | 4).commit(); // folders, albums
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListWidget list = main.findViewById(R.id.bus_library);
		idle();
		MainScreenJobsTest.longPress(main.findViewById(R.id.navbutton_folders));
		idle();
		assertEquals(RestLibrary.get(app).rootUri, list.getStateValue(R.id.uri));
		assertEquals(2, list.getChildCount());

		for (int i = 0; i < 2; i++) {
			MainScreenJobsTest.longPress(list.getChildAt(i));
			idle();
			assertEquals(0, list.getModalState());
			View command = ListMenusTest.find(main.findViewById(R.id.selection_menu_content), "Add to queue");
			assertTrue("a selection menu opened", command == null || !command.isShown());
		}
		assertEquals(RestLibrary.get(app).rootUri, list.getStateValue(R.id.uri));

		MainScreenJobsTest.tap(list.getChildAt(0));
		idle();
		assertEquals(RestLibrary.get(app).folders.getContentUri(), list.getStateValue(R.id.uri));
	}

	private void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}
}
