package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lanvobex.audioplayer.rest.library.UriAndIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Library commands on the data bus, run by the application's data command executor (created as
 * the player service creates it): add tracks to the queue. The command reads the player's current
 * track from the state bus 2131558451 through the older StateBus.StateBusLookup, which finds the
 * application's player state bus.
 */
@RunWith(RobolectricTestRunner.class)
public class DataQueueCommandTest {
	private Application app;
	private SQLiteDatabase db;
	private MessageBus dataBus;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = ((DatabaseProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/sdcard/', 3, 3, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES"
				+ " (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 2), (3, 1, '03 Tide.mp3', 3, 'Tide', 3)");
		db.execSQL("INSERT INTO queue (folder_file_id, sort, created_at) VALUES (2, 1, 1)");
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
		dataBus.postAsync(2131558526, 0, 0, new UriAndIds(RestLibrary.get(app).files.getContentUri(), new long[] {3, 1}));
		runCommands();
		assertEquals("2;1;3;", column("SELECT folder_file_id FROM queue ORDER BY sort"));
	}
}
