package com.lanvobex.audioplayer.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

	/** An invented mp3: an ID3v2.3 tag with the given text frames (id, value pairs), then some bytes */
	private static void mp3(File f, String... frames) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
			body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
			int size = text.length + 1;
			body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
			body.write(text);
		}
		int n = body.size();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f)});
			body.writeTo(out);
			out.write(new byte[256]);
		}
	}

	private static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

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
		write(new File(album, "cover.jpg"), new byte[100]);
		File live = new File(music, "Live");
		live.mkdir();
		mp3(new File(live, "Live.mp3"), "TLEN", "300000");
		write(new File(live, "Live.cue"), ("PERFORMER \"Bob\"\nTITLE \"On Stage\"\nFILE \"Live.mp3\" MP3\n"
				+ "  TRACK 01 AUDIO\n    TITLE \"Opening\"\n    INDEX 01 00:00:00\n"
				+ "  TRACK 02 AUDIO\n    TITLE \"Encore\"\n    INDEX 00 01:59:00\n    INDEX 01 02:00:00\n").getBytes(StandardCharsets.UTF_8));
		TypedPrefs.folders = music.getAbsolutePath();

		scan(app, false);

		SQLiteDatabase db = ((RestProvider) app.getSystemService("__RestProvider")).getWritableDatabase();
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
		SQLiteDatabase db = ((RestProvider) app.getSystemService("__RestProvider")).getWritableDatabase();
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
		SQLiteDatabase db = ((RestProvider) app.getSystemService("__RestProvider")).getWritableDatabase();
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
