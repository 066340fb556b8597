package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Playlist export: the playlist's rows written as a playlist file in their sort order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistExportTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private SQLiteDatabase db;
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("Music");
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, path TEXT)");
		db.execSQL("CREATE TABLE folder_files (_id INTEGER PRIMARY KEY, folder_id INTEGER, name TEXT, title_tag TEXT, duration INTEGER)");
		db.execSQL("CREATE TABLE playlist_entries (_id INTEGER PRIMARY KEY, playlist_id INTEGER, folder_file_id INTEGER, sort INTEGER)");
		db.execSQL("INSERT INTO folders VALUES (1, ?), (2, '/other/place/')", new Object[] {dir.getPath() + "/Road Trip/"});
		db.execSQL("INSERT INTO folder_files VALUES (1, 1, '01 Harbour.mp3', 'Harbour', 180000), (2, 2, 'Overture.flac', 'Overture', 240000), (3, 1, '02 Lighthouse.mp3', 'Lighthouse', 200000)");
		db.execSQL("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort) VALUES (7, 3, 0), (7, 2, 1), (7, 1, 2), (8, 1, 0)");
	}

	@Test
	public void m3u8ListsEntriesInSortOrderRelativeToItsFolder() throws Exception {
		File out = new File(dir, "Evening.m3u8");
		assertTrue(PlaylistSavingHelper.writePlaylist(db, 7, out.getPath(), out, null));
		assertEquals("Road Trip/02 Lighthouse.mp3\r\n/other/place/Overture.flac\r\nRoad Trip/01 Harbour.mp3\r\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void plsWritesAnUntaggedEntryWithAnEmptyTitle() throws Exception {
		db.execSQL("UPDATE folder_files SET title_tag=NULL WHERE _id=2");
		File out = new File(dir, "Evening.pls");
		assertTrue(PlaylistSavingHelper.writePlaylist(db, 7, out.getPath(), out, null));
		assertEquals("[playlist]\r\nFile1=Road Trip/02 Lighthouse.mp3\r\nTitle1=Lighthouse\r\nLength1=200\r\n"
				+ "File2=/other/place/Overture.flac\r\nTitle2=\r\nLength2=240\r\n"
				+ "File3=Road Trip/01 Harbour.mp3\r\nTitle3=Harbour\r\nLength3=180\r\nNumberOfEntries=3\r\nVersion=2\r\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void unknownExtensionWritesNothing() {
		File out = new File(dir, "Evening.txt");
		assertFalse(PlaylistSavingHelper.writePlaylist(db, 7, out.getPath(), out, null));
		assertFalse(out.exists());
	}
}
