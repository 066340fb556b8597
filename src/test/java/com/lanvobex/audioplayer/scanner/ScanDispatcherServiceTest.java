package com.lanvobex.audioplayer.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.lanvobex.audioplayer.scanner.ScanFiles.LIVE_CUE;
import static com.lanvobex.audioplayer.scanner.ScanFiles.db;
import static com.lanvobex.audioplayer.scanner.ScanFiles.mp3;
import static com.lanvobex.audioplayer.scanner.ScanFiles.write;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The library scan, as the scan service runs it: the folder walk, then the tag scan it queues. */
@RunWith(RobolectricTestRunner.class)
public class ScanDispatcherServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static long count(SQLiteDatabase db, String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	/** The folder scan, then the tag scan it queues; false when no tag scan was queued */
	private static boolean scan(Application app, boolean onlyIfEmpty) {
		ScanDispatcherService service = Robolectric.buildService(ScanDispatcherService.class).create().get();
		service.onHandleIntent(new Intent(app, ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_DIRS")
				.putExtra("cause", "test").putExtra("onlyIfEmpty", onlyIfEmpty));
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if ("com.lanvobex.audioplayer.ACTION_SCAN_TAGS".equals(started.getAction())) {
				service.onHandleIntent(started);
				return true;
			}
		}
		return false;
	}

	@Test
	public void scanFillsTheLibraryFromTheMusicFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		File music = tmp.newFolder("Music");
		File album = new File(music, "Album");
		album.mkdir();
		mp3(new File(album, "01 First.mp3"), "TIT2", "First", "TPE1", "Ann", "TALB", "Days", "TCON", "Rock", "TLEN", "200000");
		mp3(new File(album, "02 Second.mp3"), "TIT2", "Second", "TPE1", "Ann", "TALB", "Days", "TCON", "Rock", "TLEN", "180000");
		File live = new File(music, "Live");
		live.mkdir();
		mp3(new File(live, "Live.mp3"), "TPE1", "Bob", "TPE2", "Bob", "TALB", "On Stage", "TCON", "Jazz", "TLEN", "300000");
		write(new File(live, "Live.cue"), LIVE_CUE);
		write(new File(music, "mix.m3u"), "#EXTM3U\nAlbum/02 Second.mp3\nAlbum/01 First.mp3\n");

		TypedPrefs.folders = music.getAbsolutePath();
		TypedPrefs.process_cues = true;
		TypedPrefs.scan_min_track_duration = 0;

		scan(app, false);

		SQLiteDatabase db = db(app);
		assertEquals(3, count(db, "SELECT COUNT(*) FROM folders WHERE is_cue=0"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM folders WHERE is_cue=1 AND name='Live.cue'"));
		assertEquals(3, count(db, "SELECT COUNT(*) FROM folder_files INNER JOIN folders ON folders._id=folder_id WHERE is_cue=0"));
		// the sheet's two tracks: 2 min, then the rest of the 5 min file from INDEX 01
		assertEquals(120000, count(db, "SELECT duration FROM folder_files WHERE title_tag='Opening'"));
		assertEquals(180000, count(db, "SELECT duration FROM folder_files WHERE title_tag='Encore'"));
		assertEquals(120000, count(db, "SELECT offset_ms FROM folder_files WHERE title_tag='Encore'"));
		assertEquals(200000, count(db, "SELECT duration FROM folder_files WHERE title_tag='First'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM albums WHERE album='Days'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM albums WHERE album='On Stage'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM artists WHERE artist='Ann'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM genres WHERE genre='Jazz'"));
		assertEquals(2, count(db, "SELECT COUNT(*) FROM folder_files INNER JOIN genre_entries ON folder_file_id=folder_files._id"
				+ " INNER JOIN genres ON genres._id=genre_id WHERE genre='Rock'"));
		// the playlist keeps its file's order
		assertEquals(1, count(db, "SELECT COUNT(*) FROM playlists WHERE playlist='mix.m3u'"));
		assertEquals(2, count(db, "SELECT COUNT(*) FROM playlist_entries"));
		try (Cursor c = db.rawQuery("SELECT folder_files.name FROM playlist_entries INNER JOIN folder_files ON folder_files._id=folder_file_id ORDER BY sort", null)) {
			c.moveToFirst();
			assertEquals("02 Second.mp3", c.getString(0));
		}
	}

	@Test
	public void aRescanDropsADeletedFileAndAnOnlyIfEmptyScanLeavesAFilledLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = tmp.newFolder("Music");
		mp3(new File(music, "01 First.mp3"), "TIT2", "First", "TLEN", "200000");
		mp3(new File(music, "02 Second.mp3"), "TIT2", "Second", "TLEN", "180000");
		TypedPrefs.folders = music.getAbsolutePath();
		TypedPrefs.scan_min_track_duration = 0;
		assertTrue(scan(app, false));
		SQLiteDatabase db = db(app);
		assertEquals(2, count(db, "SELECT COUNT(*) FROM folder_files"));

		// a later scan, a changed folder
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		new File(music, "02 Second.mp3").delete();
		music.setLastModified(System.currentTimeMillis() + 10000);
		assertTrue(scan(app, false));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM folder_files WHERE name='01 First.mp3'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM folder_files"));

		mp3(new File(music, "03 Third.mp3"), "TIT2", "Third", "TLEN", "180000");
		music.setLastModified(System.currentTimeMillis() + 20000);
		assertFalse(scan(app, true));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM folder_files"));
	}

	/** A playlist saved as UTF-32LE: its byte order mark, not UTF-16LE's first two bytes, picks the charset */
	@Test
	public void aUtf32LittleEndianPlaylistIsReadByItsMark() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = tmp.newFolder("Music");
		mp3(new File(music, "01 First.mp3"), "TIT2", "First", "TLEN", "200000");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(music, "mix.m3u"))) {
			out.write(new byte[] {(byte) 0xff, (byte) 0xfe, 0, 0});
			out.write("#EXTM3U\n01 First.mp3\n".getBytes("UTF-32LE"));
		}
		TypedPrefs.folders = music.getAbsolutePath();
		TypedPrefs.scan_min_track_duration = 0;

		scan(app, false);

		assertEquals(1, count(db(app), "SELECT COUNT(*) FROM playlist_entries"));
	}

	@Test
	public void scanWithoutStoragePermissionChangesNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = tmp.newFolder("Music");
		mp3(new File(music, "01 First.mp3"), "TIT2", "First");
		TypedPrefs.folders = music.getAbsolutePath();

		ScanDispatcherService service = Robolectric.buildService(ScanDispatcherService.class).create().get();
		service.onHandleIntent(new Intent(app, ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_DIRS")
				.putExtra("cause", "test"));

		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			assertNotEquals("com.lanvobex.audioplayer.ACTION_SCAN_TAGS", started.getAction());
		}
		SQLiteDatabase db = db(app);
		assertEquals(0, count(db, "SELECT COUNT(*) FROM folder_files"));
	}

	/** Edit tags, the data side of the tag dialog's save: the writer rewrites the file, the row's tag_status is reset, the tag scan reads the new tags into the row */
	@Test
	public void editedTagsAreReadBackIntoTheRow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = tmp.newFolder("Music");
		File song = new File(music, "01 First.mp3");
		mp3(song, "TIT2", "First", "TPE1", "Ann", "TLEN", "200000");
		TypedPrefs.folders = music.getAbsolutePath();
		TypedPrefs.scan_min_track_duration = 0;
		scan(app, false);
		SQLiteDatabase db = db(app);

		TagAndMeta tags = new TagAndMeta();
		tags.title = "Renamed";
		tags.artist = "Bea";
		assertTrue(TagWriter.native_write_tags(song.getPath(), (int) count(db, "SELECT file_type FROM folder_files"), tags));
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("tag_status", 0);
		assertEquals(1, app.getContentResolver().update(unnamed.RestLibrary.get(app).files.getContentUri(), values,
				"name=? COLLATE NOCASE AND folder_id=(SELECT _id FROM folders WHERE path=? COLLATE NOCASE)", new String[] {song.getName(), music.getPath() + File.separator}));
		ScanDispatcherService.startTagScan(app, "tags edited");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.lanvobex.audioplayer.ACTION_SCAN_TAGS", started.getAction());
		Robolectric.buildService(ScanDispatcherService.class).create().get().onHandleIntent(started);

		try (Cursor c = db.rawQuery("SELECT title_tag FROM folder_files", null)) {
			c.moveToFirst();
			assertEquals("Renamed", c.getString(0));
			assertEquals(1, count(db, "SELECT COUNT(*) FROM artists WHERE artist='Bea'"));
		}
	}
}
