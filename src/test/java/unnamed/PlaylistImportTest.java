package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Playlists import: the system's playlists (MediaStore, here a small provider the test registers
 * under "media") become library playlists whose entries are the library's files at those paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistImportTest {
	/** The system's playlists: 5 "Evening" with three members (one not in the library), 6 "Empty" with none */
	public static final class SystemPlaylists extends ContentProvider {
		@Override public boolean onCreate() {
			return true;
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (uri.getPath().endsWith("/audio/playlists")) {
				MatrixCursor c = new MatrixCursor(new String[] {"_id", "name"});
				c.addRow(new Object[] {5, "Evening"});
				c.addRow(new Object[] {6, "Empty"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			if ("5".equals(uri.getPathSegments().get(3))) {
				c.addRow(new Object[] {"/sdcard/Music/Road Trip/02 Lighthouse.mp3"});
				c.addRow(new Object[] {"/sdcard/Music/Gone.mp3"});
				c.addRow(new Object[] {"/sdcard/Music/Road Trip/01 Harbour.mp3"});
			}
			return c;
		}

		@Override public String getType(Uri uri) {
			return null;
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private Application app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SystemPlaylists media = new SystemPlaylists();
		media.onCreate();
		ShadowContentResolver.registerProviderInternal("media", media);
		db = ((DatabaseProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Road Trip', '/sdcard/Music/Road Trip/', '/sdcard/Music/Road Trip/', 0, '/sdcard/Music/', 2, 2, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 2)");
	}

	private String names() {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT playlist FROM playlists ORDER BY _id", null)) {
			while (c.moveToNext()) sb.append(c.getString(0)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void systemPlaylistIsImportedWithTheLibraryFilesItNames() {
		int[] counts = PlaylistsImportTask.importPlaylists(app, RestLibrary.get(app), false);

		// one playlist (the empty one is not created), two entries found, one missing
		assertArrayEquals(new int[] {1, 2, 1}, counts);
		assertEquals("Evening;", names());
		try (Cursor c = db.rawQuery("SELECT folder_file_id, sort FROM playlist_entries ORDER BY sort", null)) {
			c.moveToFirst();
			assertEquals(2, c.getLong(0));
			assertEquals(0, c.getInt(1));
			c.moveToNext();
			assertEquals(1, c.getLong(0));
			assertEquals(2, c.getInt(1));
		}
	}

	@Test
	public void aTakenNameIsNumberedAndAnImportedFileNameIsSkipped() {
		db.execSQL("INSERT INTO playlists (playlist, created_at) VALUES ('Evening', 1)");
		assertEquals(1, PlaylistsImportTask.importPlaylists(app, RestLibrary.get(app), false)[0]);
		assertEquals("Evening;Evening 1;", names());

		db.execSQL("DELETE FROM playlists");
		db.execSQL("INSERT INTO playlists (playlist, created_at) VALUES ('Evening.m3u', 1)");
		assertEquals(0, PlaylistsImportTask.importPlaylists(app, RestLibrary.get(app), true)[0]);
		assertEquals("Evening.m3u;", names());
	}
}
