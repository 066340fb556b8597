package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;

/** The player's list is the now-playing manager's: a tapped row's folder, the queue, categories, play counts, resume. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingListTest extends PlayerServiceHarness {
	private MainActivity main;

	@After
	public void resetPrefs() {
		TypedPrefs.queue_end = 0;
		TypedPrefs.restore_pos = false;
	}

	/** The main screen launched on uri's list page, until its rows show */
	private ListWidget openMain(Uri uri) {
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending();
		main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", uri, RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		System.clearProperty("robolectric.createActivityContexts");
		ListWidget list = main.findViewById(R.id.bus_library);
		for(int i = 0; i < 100 && list.getChildCount() == 0; i++) idleData();
		return list;
	}

	private static void idleData() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((ExecutorProvider) RuntimeEnvironment.getApplication().getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}

	private long playing() {
		idleData();
		lib.TrackInfo t = core.getCrossfadeHelper().getCurrentTrack();
		return t != null && core.getPlayerState() == 1 ? t.id : 0;
	}

	@Test
	public void aTappedRowPlaysAndItsFolderPlaysOnAfterIt() throws Exception {
		startService();
		ListWidget list = openMain(libraryAlbums());
		list.onChildViewClicked(list.getChildAt(0));
		waitFor(() -> playing() == 7);
		assertEquals(2, core.getCrossfadeHelper().queue.size());
		playOnUntil(() -> playing() == 8);
	}

	/** A row tapped by a finger on a folder's page plays, and that page marks it (and it alone) as the playing row */
	@Test
	public void theRowPlayedFromAFoldersPageIsMarkedThere() throws Exception {
		startService();
		ListWidget list = openMain(libraryAlbums());
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getChildAt(1));
		waitFor(() -> playing() == 8);
		settle();
		assertTrue(list.getChildAt(1).isActivated());
		assertTrue(!list.getChildAt(0).isActivated());
	}

	@Test
	public void queuedTracksPlayAfterTheCurrentOneAndTheListGoesOnAfterThem() throws Exception {
		startService();
		Uri folder = libraryAlbums();
		TypedPrefs.queue_end = 1; // at the queue's end the list goes on
		play(folder.buildUpon().appendEncodedPath("7").build());
		ListWidget list = openMain(core.getCrossfadeHelper().library.folders.getContentUri().buildUpon().appendEncodedPath("2/files").build());
		list.onChildViewLongClicked(list.getChildAt(0));
		idleData();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(com.lanvobex.audioplayer.list.ListMenusTest.find(main.findViewById(R.id.selection_menu_content), "Add to queue"));
		waitFor(() -> queued() == 1);
		command(15, new Intent().putExtra("pos", 29));
		playOnUntil(() -> playing() == 9);
		playOnUntil(() -> playing() == 8);
	}

	private static int queued() {
		try(Cursor c = db().rawQuery("SELECT COUNT(*) FROM queue", null)) {
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	private static SQLiteDatabase db() {
		return ((DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
	}

	@Test
	public void nextCategoryGoesToTheNextFolder() throws Exception {
		startService();
		play(libraryAlbums().buildUpon().appendEncodedPath("7").build());
		command(6, null);
		waitFor(() -> playing() == 9);
		command(7, null);
		waitFor(() -> playing() == 7 || playing() == 8);
	}

	@Test
	public void aPlayedTrackIsCountedAndListedAsMostPlayed() throws Exception {
		startService();
		play(libraryAlbums().buildUpon().appendEncodedPath("8").build());
		// played on to its end (the player's state may leave 1 for a moment while the track opens, so the count is what is waited for)
		playOnUntil(() -> {
			try(Cursor c = db().rawQuery("SELECT played_times, played_at FROM folder_files WHERE _id=8", null)) {
				return c.moveToFirst() && c.getInt(0) == 1 && c.getLong(1) > 0;
			}
		});
		assertTrue(core.getPlayerState() != 1);
		Uri mostPlayed = core.getCrossfadeHelper().library.rootUri.buildUpon().appendEncodedPath("most_played").build();
		try(Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(mostPlayed, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(8, c.getLong(c.getColumnIndexOrThrow("_id")));
		}
	}

	@Test
	public void aStoppedTrackIsCountedWithThePositionItReached() throws Exception {
		startService();
		play(libraryTrack());
		command(15, new Intent().putExtra("pos", 12));
		waitFor(() -> core.getForegroundHelper().getPosition(null) >= 12000);
		command(14, null);
		waitFor(() -> core.getPlayerState() == 0);
		stopService();
		try(Cursor c = db().rawQuery("SELECT played_times, last_pos FROM folder_files WHERE _id=7", null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
			assertTrue(c.getInt(1) >= 12000);
		}
	}

	@Test
	public void withRestorePosTheStartedAgainPlayerResumesWhereTheTrackWasLeft() throws Exception {
		TypedPrefs.restore_pos = true;
		startService();
		play(libraryTrack());
		command(15, new Intent().putExtra("pos", 12));
		waitFor(() -> core.getForegroundHelper().getPosition(null) >= 12000);
		stopService();

		startService();
		command(3, null);
		waitFor(() -> core.getPlayerState() == 1);
		assertTrue(core.getForegroundHelper().getPosition(null) >= 12000);
	}
}
