package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.NotificationFingerTest;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's playing list follows the player's track by Next and Prev, after the screen was closed and launched again. */
@RunWith(RobolectricTestRunner.class)
public class PlayingListFollowsTest extends PlayerServiceHarness {
	/** Five tagged tracks of a folder (the list sorts them by title: Midnight Grid is the third) */
	private static final String[] TITLES = {"Midnight Grid", "Pulse Line", "Salt Wind", "Copper Sky", "Glass River"};

	@Test
	public void afterASecondLaunchTheCentreRowFollowsNextAndPrev() throws Exception {
		MainActivity main = playingListOfASecondLaunch();
		assertEquals("Midnight Grid", centreRow(main));

		tap(main, R.id.btn_next, 2);
		assertEquals("Pulse Line", centreRow(main));
		tap(main, R.id.btn_next, 3);
		assertEquals("Salt Wind", centreRow(main));
		tap(main, R.id.btn_prev, 2);
		assertEquals("Pulse Line", centreRow(main));
	}

	/** The playing list shown, Home, Next by the notification's button: the screen back has the playing track in its centre */
	@Test
	public void theScreenBackShowsATrackThatNextChangedWhileItWasAway() throws Exception {
		MainActivity main = playingListOfASecondLaunch();
		mainScreen.pause().stop();
		MainScreenJobsTest.tap(NotificationFingerTest.collapsed(shadowOf(controller.get()).getLastForegroundNotification()).findViewById(R.id.btn_next));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().id == 2);
		mainScreen.restart().resume();
		ShowCurrentTest.settleList();
		assertEquals("Pulse Line", centreRow(main));
	}

	/** The main screen launched while the folder's Midnight Grid plays, closed and launched again: it shows the playing list */
	private MainActivity playingListOfASecondLaunch() throws Exception {
		startService();
		launchMain(folderOfFive().buildUpon().appendEncodedPath("1").build());
		ShowCurrentTest.settleList();
		mainScreen.pause().stop().destroy();
		MainActivity main = launchMain(null);
		ShowCurrentTest.settleList();
		return main;
	}

	/** Shuffle on by taps, two Nexts in the shuffled order (Midnight Grid its first), shuffle off by taps: after a second launch the list centres the playing track */
	@Test
	public void afterShuffleWentOffTheCentreRowIsThePlayingTrack() throws Exception {
		startService();
		MainActivity main = launchMain(folderOfFive().buildUpon().appendEncodedPath("1").build());
		shuffleTaps(main, 1, 2);
		for (int step = 0; step < 2; step++) {
			long before = core.getCrossfadeHelper().getCurrentTrack().id;
			MainScreenJobsTest.tap(main.findViewById(R.id.btn_next));
			command(startedService(API_COMMAND));
			waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().id != before);
		}
		shuffleTaps(main, 3, 4, 0);
		String playing = core.getCrossfadeHelper().getCurrentTrack().title;
		mainScreen.pause().stop().destroy();
		main = launchMain(null);
		ShowCurrentTest.settleList();
		assertEquals(playing, centreRow(main));
	}

	/** Finger's taps on the panel's shuffle button, the player taking each of modes in turn */
	private void shuffleTaps(MainActivity main, int... modes) {
		for (int mode : modes) {
			MainScreenJobsTest.tap(main.findViewById(R.id.shuffle_button));
			command(startedService(API_COMMAND));
			waitFor(() -> core.getCrossfadeHelper().queue.getShuffleMode() == mode);
		}
	}

	/** A finger's tap on the transport's button; the player takes the command and plays track id */
	private void tap(MainActivity main, int button, long id) throws InterruptedException {
		MainScreenJobsTest.tap(main.findViewById(button));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().id == id);
		ShowCurrentTest.settleList();
	}

	/** The title of the playing list's row that stands whole and opaque in its middle */
	private static String centreRow(MainActivity main) {
		ListWidget list = main.findViewById(R.id.bus_library);
		String title = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			float middle = row.getLeft() + row.getTranslationX() + row.getWidth() / 2f;
			if (row.getVisibility() == View.VISIBLE && row.getAlpha() == 1f && Math.abs(middle - list.getWidth() / 2f) < row.getWidth() / 2f) {
				assertEquals(null, title);
				title = LibraryRowsTest.title(row);
			}
		}
		return title;
	}

	/** Folder 1 of the five tracks (ids 1 to 5 in TITLES' order, 30 s each); the uri of its files */
	private Uri folderOfFive() throws Exception {
		String dir = new File(track("five/01.mp3", 30).getPath()).getParent() + "/";
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'five', ?, ?, 0, '/', 5, 5, 0)", new Object[] {dir, dir});
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1, 'Nora Quill', 'Nora Quill')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id, num_files) VALUES (1, 'Five', 'Five', 1, 5)");
		for (int i = 1; i <= 5; i++) {
			if (i > 1) track("five/0" + i + ".mp3", 30);
			db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, album_id, artist_id, duration, created_at) VALUES (?, 1, ?, ?, ?, 1, 1, 30000, ?)",
					new Object[] {i, "0" + i + ".mp3", i, TITLES[i - 1], i});
		}
		return core.getCrossfadeHelper().library.folders.getContentUri().buildUpon().appendEncodedPath("1/files").build();
	}
}
