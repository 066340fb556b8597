package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.FolderItemsList;
import unnamed.FoldersList;
import unnamed.LibraryList;
import unnamed.ListController;
import unnamed.ListSource;
import unnamed.RestLibrary;
import unnamed.ViewRecycler;

/**
 * The main screen's library list: its root shows one row for each list that library_lists turns on, and the
 * folders row opens the scanned folders, whose rows open each folder's files; a folder of the folder tree shows its
 * subfolders, then its files.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenListTest {
	@Test
	public void libraryRootShowsItsListsAndTheScannedFolders() throws Exception {
		SQLiteDatabase db = ((DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (7, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/', 1, 1, 0)");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		TypedPrefs.library_lists = 1 | 8; // the folders (idx 0) and artists (idx 3) lists
		ListController lists = new ListController(main, new ListWidget(main, null));
		lists.viewCache = ViewRecycler.RecyclerAccess.get(main); // as the widget hands it on when attached
		RestLibrary library = RestLibrary.get(main);

		ListSource root = lists.openUri(library.getContentUri(), true, false, -1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(root instanceof LibraryList && root.isAvailable());
		assertEquals(library.folders.getContentUri(), root.getItemUri(0, false));
		assertEquals(library.artistsList.getContentUri(), root.getItemUri(1, false));
		assertNull(root.getItemUri(2, false));

		ListSource folders = lists.openUri(root.getItemUri(0, false), true, false, -1, false);
		for (int i = 0; i < 100 && folders != null && !folders.isAvailable(); i++) { // the query runs on the data thread
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(folders instanceof FolderItemsList && folders.isAvailable());
		assertEquals(library.folders.getContentUri().buildUpon().appendEncodedPath("7/files").appendQueryParameter("pos", "0").build(), folders.getItemUri(0, false));
		assertNull(folders.getItemUri(1, false));
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void aFolderOfTheTreeShowsItsSubfoldersThenItsFiles() throws Exception {
		SQLiteDatabase db = ((DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (7, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/', 1, 1, 0)");
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (8, 'Jazz', '/sdcard/Music/Jazz/', '/sdcard/Music/Jazz/', 7, 'Music', 1, 1, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, tag_status, created_at) VALUES (1, 7, '01 Harbour.mp3', 'Harbour', 1, 1, 1)");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		ListController lists = new ListController(main, new ListWidget(main, null));
		lists.viewCache = ViewRecycler.RecyclerAccess.get(main); // as the widget hands it on when attached
		RestLibrary library = RestLibrary.get(main);

		ListSource music = lists.openUri(library.folderHierarchyTable.getContentUri().buildUpon().appendEncodedPath("7/files").build(), true, false, -1, false);
		for (int i = 0; i < 100 && music != null && !music.isAvailable(); i++) { // the queries run on the data thread
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(music instanceof FoldersList && music.isAvailable());
		assertEquals(library.folderHierarchyTable.getContentUri().buildUpon().appendEncodedPath("8/files").build(), music.getItemUri(0, false));
		assertNull(music.getItemUri(1, false)); // the folder's file
		System.clearProperty("robolectric.createActivityContexts");
	}
}
