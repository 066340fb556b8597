package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.player.UITypedPrefs;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/**
 * The main screen's library list at the start: set to start at the library, it shows the scanned folders (the library
 * home); opened on the library's root, one row for each list that library_lists turns on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenListTest {
	@Test
	public void aStartAtTheLibraryShowsTheScannedFolders() throws Exception {
		UITypedPrefs.start_at_lib = true;
		TypedPrefs.library_home = 0; // the folders list
		ListWidget list = start(null);
		UITypedPrefs.start_at_lib = false;

		assertEquals(2, list.getCount());
		assertEquals(RestLibrary.get(list.getContext()).folders.getContentUri(), list.getStateValue(R.id.uri));
	}

	@Test
	public void theLibrarysRootShowsTheListsThatAreOn() throws Exception {
		TypedPrefs.library_lists = 1 | 8; // the folders (idx 0) and artists (idx 3) lists
		ListWidget list = start(RestLibrary.get(RuntimeEnvironment.getApplication()).getContentUri());

		assertEquals(2, list.getCount());
	}

	@Test
	public void aListTurnedOnInTheListOptionsShowsOnTheOpenRoot() throws Exception {
		TypedPrefs.library_lists = 1; // the folders list
		Uri root = RestLibrary.get(RuntimeEnvironment.getApplication()).getContentUri();
		ListWidget list = start(root);
		assertEquals(1, list.getCount());

		// the list options, as the settings' library row opens them: an unchecked list is checked
		android.view.ViewGroup checks = Robolectric.buildActivity(com.lanvobex.audioplayer.dialogs.ListOptsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), com.lanvobex.audioplayer.dialogs.ListOptsActivity.class).setData(root).putExtra("no_settings_but", true)).setup().get().findViewById(R.id.library_home_section);
		for (int i = checks.getChildCount() - 1; i >= 0; i--) {
			if (checks.getChildAt(i) instanceof android.widget.CheckBox && !((android.widget.CheckBox) checks.getChildAt(i)).isChecked()) {
				checks.getChildAt(i).requestRectangleOnScreen(new android.graphics.Rect(0, 0, checks.getChildAt(i).getWidth(), checks.getChildAt(i).getHeight()), true); // scrolled to, as a finger would
				shadowOf(Looper.getMainLooper()).idle();
				com.lanvobex.audioplayer.MainScreenJobsTest.tap(checks.getChildAt(i));
				break;
			}
		}
		for (int i = 0; i < 100 && list.getCount() < 2; i++) shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, list.getCount());
	}

	/** A library of two scanned folders, one file in the first; the main screen started on uri (null: the start page) */
	public static ListWidget start(Uri uri) throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES"
				+ " (7, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/', 1, 2, 0), (8, 'Jazz', '/sdcard/Music/Jazz/', '/sdcard/Music/Jazz/', 7, 'Music', 1, 1, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, tag_status, created_at) VALUES (1, 7, '01 Harbour.mp3', 'Harbour', 1, 1, 1)");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		Intent intent = uri != null ? new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", uri, app, MainActivity.class) : new Intent(app, MainActivity.class);
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ListWidget list = main.findViewById(R.id.bus_library);
		// The rows load on the data thread and show on the main thread.
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
		System.clearProperty("robolectric.createActivityContexts");
		return list;
	}
}
