package com.lanvobex.audioplayer.scanner;

import static org.junit.Assert.assertEquals;
import static com.lanvobex.audioplayer.scanner.ScanFiles.LIVE_CUE;
import static com.lanvobex.audioplayer.scanner.ScanFiles.db;
import static com.lanvobex.audioplayer.scanner.ScanFiles.mp3;
import static com.lanvobex.audioplayer.scanner.ScanFiles.write;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The older directory scan: the service walks the music folders into the folders and folder_files tables. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryScanServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static String text(SQLiteDatabase db, String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** What startScan asks for, run on the service */
	private static void scan(Application app, boolean onlyIfEmpty) {
		DirectoryScanService.startScan(app, onlyIfEmpty);
		Intent started;
		do started = shadowOf(app).getNextStartedService(); // the start's own services come first
		while (!DirectoryScanService.class.getName().equals(started.getComponent().getClassName()));
		assertEquals(DirectoryScanService.ACTION_SCAN_DIRS, started.getAction());
		Robolectric.buildService(DirectoryScanService.class).create().get().onHandleIntent(started);
	}

	@Test
	public void scanWalksTheFoldersIntoTheLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File music = tmp.newFolder("Music");
		File album = new File(music, "Album");
		album.mkdir();
		mp3(new File(album, "01 First.mp3"), "TIT2", "First");
		mp3(new File(album, "02 Second.mp3"), "TIT2", "Second");
		write(new File(album, "cover.jpg"), "not a picture");
		File live = new File(music, "Live");
		live.mkdir();
		mp3(new File(live, "Live.mp3"), "TLEN", "300000");
		write(new File(live, "Live.cue"), LIVE_CUE);
		TypedPrefs.folders = music.getAbsolutePath();

		scan(app, false);

		SQLiteDatabase db = db(app);
		String albumPath = album.getPath() + "/";
		assertEquals("2", text(db, "SELECT num_files FROM folders WHERE path='" + albumPath + "'"));
		assertEquals("cover.jpg", text(db, "SELECT thumb FROM folders WHERE path='" + albumPath + "'"));
		assertEquals("Music", text(db, "SELECT name FROM folders WHERE _id=(SELECT parent_id FROM folders WHERE path='" + albumPath + "')"));
		assertEquals("2", text(db, "SELECT track_number FROM folder_files WHERE name='02 Second.mp3'"));
		assertEquals("Second", text(db, "SELECT name_without_number FROM folder_files WHERE name='02 Second.mp3'"));
		// the sheet is a folder of its own with a row a track, up to the next track's INDEX 01 or the file's end
		assertEquals("Live.cue", text(db, "SELECT name FROM folders WHERE is_cue=1"));
		assertEquals("120000", text(db, "SELECT offset_ms FROM folder_files WHERE title_tag='Encore'"));
		assertEquals("180000", text(db, "SELECT duration FROM folder_files WHERE title_tag='Encore'"));
		assertEquals("Bob", text(db, "SELECT artist_tag FROM folder_files WHERE title_tag='Opening'"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(DirectoryScanService.ACTION_DIRS_SCAN_FINISHED, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void anOnlyIfEmptyScanLeavesAFilledLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File music = tmp.newFolder("Music");
		mp3(new File(music, "01 First.mp3"), "TIT2", "First");
		TypedPrefs.folders = music.getAbsolutePath();
		scan(app, true);
		SQLiteDatabase db = db(app);
		assertEquals("1", text(db, "SELECT COUNT(*) FROM folder_files"));

		int sent = shadowOf(app).getBroadcastIntents().size();
		scan(app, true);
		// no scan started: nothing was broadcast
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void aRescanDropsTheFilesAndFoldersThatAreGone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File music = tmp.newFolder("Music");
		File album = new File(music, "Album");
		album.mkdir();
		mp3(new File(album, "01 First.mp3"), "TIT2", "First");
		mp3(new File(music, "02 Second.mp3"), "TIT2", "Second");
		TypedPrefs.folders = music.getAbsolutePath();
		scan(app, false);
		SQLiteDatabase db = db(app);
		assertEquals("2", text(db, "SELECT COUNT(*) FROM folder_files"));

		// a later scan: the folder of the mounted storage that is gone loses its row, the deleted file its row
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		new File(album, "01 First.mp3").delete();
		album.delete();
		new File(music, "02 Second.mp3").delete();
		mp3(new File(music, "03 Third.mp3"), "TIT2", "Third");
		scan(app, false);
		assertEquals("03 Third.mp3", text(db, "SELECT group_concat(name) FROM folder_files"));
		assertEquals("0", text(db, "SELECT COUNT(*) FROM folders WHERE name='Album'"));
	}
}
