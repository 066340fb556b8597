package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Library commands on the data bus, run by the application's data command executor (created as
 * the player service creates it): rate a track; add tracks to a playlist that stands in a file, which
 * writes the file anew; remove a playlist's duplicate entries; add tracks to the queue (the command reads the
 * player's current track from state bus 2131558451 through the older StateBus.StateBusLookup, which finds the
 * application's player state bus).
 */
@RunWith(RobolectricTestRunner.class)
public class DataCommandsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private SQLiteDatabase db;
	private MessageBus dataBus;
	private File music;

	@Before
	public void setUp() throws Exception {
		music = tmp.newFolder("Music");
		app = RuntimeEnvironment.getApplication();
		db = ((DatabaseProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', ?, ?, 0, '/', 3, 3, 0)",
				new Object[] {music.getPath() + "/", music.getPath() + "/"});
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES"
				+ " (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 2), (3, 1, '03 Tide.mp3', 3, 'Tide', 3)");
		app.getSystemService("DataCmdExecutor");
		dataBus = MessageBus.MessageBusHelper.getBus(app, 2131558455);
	}

	/** Runs the posted command: the bus hands it on from the main thread to the background executor */
	private void runCommands() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((ExecutorProvider)app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String column(String sql) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) sb.append(c.getString(0)).append(';');
		}
		return sb.toString();
	}

	/** A queue with an unplayed entry stays; the new files follow it in the files' own sort order */
	@Test
	public void queuedTracksAreAppendedAfterTheQueue() {
		db.execSQL("INSERT INTO queue (folder_file_id, sort, created_at) VALUES (2, 1, 1)");
		dataBus.postAsync(2131558526, 0, 0, new UriAndIds(RestLibrary.get(app).files.getContentUri(), new long[] {3, 1}));
		runCommands();
		assertEquals("2;1;3;", column("SELECT folder_file_id FROM queue ORDER BY sort"));
	}

	@Test
	public void ratingATrackStoresItsRating() {
		dataBus.postAsync(2131558434, 4, 0, 2L);
		runCommands();
		assertEquals("0;4;0;", column("SELECT rating FROM folder_files ORDER BY _id"));
	}

	@Test
	public void tracksAddedToAFilePlaylistAreWrittenToItsFile() throws Exception {
		File m3u = new File(music, "mix.m3u");
		Files.write(m3u.toPath(), "01 Harbour.mp3\r\n".getBytes(StandardCharsets.UTF_8));
		m3u.setLastModified(1000L); // older than the change below
		db.execSQL("INSERT INTO playlists (_id, playlist, playlist_path, created_at) VALUES (1, 'mix.m3u', ?, 1)", new Object[] {m3u.getPath()});
		db.execSQL("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort) VALUES (1, 1, 1)");

		Bundle playlist = new Bundle();
		playlist.putLong("_id", 1);
		dataBus.postAsync(2131558518, 0, 0, new UriAndIds(RestLibrary.get(app).files.getContentUri(), new long[] {3}, null, playlist));
		runCommands();

		assertEquals("01 Harbour.mp3\r\n03 Tide.mp3\r\n", new String(Files.readAllBytes(m3u.toPath()), StandardCharsets.UTF_8));
	}

	/** Settings' reset of failed album art lookups: status 2 becomes 0, so the art is looked up again */
	@Test
	public void resetAlbumArtStatusClearsTheFailedLookups() {
		db.execSQL("UPDATE folder_files SET aa_status=2 WHERE _id=2");
		dataBus.postAsync(2131558500, 0, 0, null);
		runCommands();
		assertEquals("0;", column("SELECT aa_status FROM folder_files WHERE _id=2"));
	}

	@Test
	public void aPlaylistsDuplicatesGoAndItsFirstEntriesStay() {
		db.execSQL("INSERT INTO playlists (_id, playlist, created_at) VALUES (1, 'Evening', 1)");
		db.execSQL("INSERT INTO playlist_entries (_id, playlist_id, folder_file_id, sort) VALUES (1, 1, 1, 1), (2, 1, 2, 2), (3, 1, 1, 3), (4, 1, 1, 4)");
		dataBus.postAsync(2131558514, 0, 0, 1L);
		runCommands();
		assertEquals("1;2;", column("SELECT _id FROM playlist_entries ORDER BY _id"));
		assertEquals("2;", column("SELECT num_files FROM playlists"));
	}
}
