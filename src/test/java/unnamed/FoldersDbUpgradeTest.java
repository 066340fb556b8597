package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * folders.db opened at an older version goes up the upgrade chain to 115 and keeps its rows: the
 * version 105 playlists table (name, path) becomes the playlists table the library reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FoldersDbUpgradeTest {
	@Test
	public void upgradeFrom105KeepsFilesAndPlaylists() {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = new FoldersDbHelper(app).getWritableDatabase();
		old.execSQL("INSERT INTO folders (_id, name, path, parent_id) VALUES (1, 'Music', '/sdcard/Music/', 0)");
		old.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag) VALUES (7, 1, 'Harbour.mp3', 1, 'Harbour')");
		old.execSQL("DROP TABLE playlists");
		old.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, mtime INTEGER DEFAULT 0, created_at INTEGER DEFAULT 0, updated_at INTEGER, path TEXT, played_at INTEGER NOT NULL DEFAULT 0)");
		old.execSQL("INSERT INTO playlists (_id, name, path) VALUES (3, 'Evening', '/sdcard/Evening.m3u')");
		old.execSQL("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort) VALUES (3, 7, 0)");
		old.execSQL("ALTER TABLE folder_files DROP COLUMN last_pos");
		old.setVersion(105);
		old.close();

		SQLiteDatabase db = new FoldersDbHelper(app).getWritableDatabase();
		assertEquals(115, db.getVersion());
		try (Cursor c = db.rawQuery("SELECT title_tag, last_pos FROM folder_files WHERE _id=7", null)) {
			c.moveToFirst();
			assertEquals("Harbour", c.getString(0));
			assertEquals(0, c.getInt(1));
		}
		try (Cursor c = db.rawQuery("SELECT playlist, playlist_path, (SELECT COUNT(*) FROM playlist_entries WHERE playlist_id=playlists._id) FROM playlists", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Evening", c.getString(0));
			assertEquals("/sdcard/Evening.m3u", c.getString(1));
			assertEquals(1, c.getInt(2));
		}
	}
}
