package com.lanvobex.widget.player;

import static com.lanvobex.audioplayer.MainScreenJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.widget.FastTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/** The nav bar's Back, touched on a library page of the launched main screen, climbs the page as the Back key does. */
@RunWith(RobolectricTestRunner.class)
public class NavbarBackTest {
	private Application app;

	/** The main thread and the data thread, until the list's rows show */
	private void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}

	private static String title(View row) {
		return ((FastTextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void theNavBarsBackOnAFoldersFilesClimbsToTheFolders() {
		app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES"
				+ " (7, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/', 2, 2, 0)");
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1, 'Ann', 'Ann')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id, num_files) VALUES (1, 'Days', 'Days', 1, 2)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, album_id, artist_id, created_at) VALUES"
				+ " (1, 7, '01 Harbour.mp3', 'Harbour', 1, 1, 1, 1), (2, 7, '02 Tide.mp3', 'Tide', 2, 1, 1, 2)");
		// An activity's context is a display's, as on a device (the main screen reads its display's corners).
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListWidget list = main.findViewById(R.id.bus_library);
		idle();
		// The first start's help takes the first Back.
		assertTrue(main.findViewById(R.id.help_layout_libraries) != null);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertNull(main.findViewById(R.id.help_layout_libraries));

		// Folders, then the folder's row: its files
		tap(main.findViewById(R.id.navbutton_folders));
		idle();
		assertEquals(RestLibrary.get(app).folders.getContentUri(), list.getStateValue(R.id.uri));
		tap(list.getChildAt(0));
		idle();
		assertEquals("Harbour", title(list.getChildAt(0)));

		// The nav bar's Back climbs to the folders, at the folder left
		tap(main.findViewById(R.id.navbutton_back));
		idle();
		assertEquals(RestLibrary.get(app).folders.getContentUri().buildUpon().fragment("7").build(), list.getStateValue(R.id.uri));
		assertEquals("Music", title(list.getChildAt(0)));
		assertFalse(main.isFinishing());
	}
}
