package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.FolderTreeScrollTest;
import com.lanvobex.audioplayer.dialogs.PlaylistSelectActivity;
import com.lanvobex.audioplayer.list.ListMenusTest;
import com.lanvobex.widget.FastTextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;

/**
 * Add to playlist, tapped in a track's selection menu, opens the playlist select dialog: its rows stand a row high, a
 * finger's drag scrolls the list to the last playlist, and that one, tapped, gets the track; on a normal and a short screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSelectScrollTest {
	private Application app;

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	@Config(qualifiers = "w360dp-h700dp")
	public void theLastPlaylistIsDraggedInAndGetsTheTrack() {
		addToTheLastPlaylist();
	}

	@Test
	@Config(qualifiers = "w360dp-h300dp")
	public void onAShortScreenTheLastPlaylistIsDraggedInAndGetsTheTrack() {
		addToTheLastPlaylist();
	}

	private void addToTheLastPlaylist() {
		app = (Application) RuntimeEnvironment.getApplication();
		final SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/music/', '/music/', 0, '/', 1, 1, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1)");
		db.execSQL("INSERT INTO playlists (_id, playlist, created_at) VALUES (1, 'Alpha', 1), (2, 'Beta', 2), (3, 'Road mix', 3), (4, 'Zulu', 4)");
		app.getSystemService("DataCmdExecutor");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_files));
		idle();
		MainScreenJobsTest.longPress(((ViewGroup) main.findViewById(R.id.bus_library)).getChildAt(0));
		idle();
		MainScreenJobsTest.tap(ListMenusTest.find(main.findViewById(R.id.selection_menu_content), "Add to playlist"));
		idle();
		final PlaylistSelectActivity dialog = Robolectric.buildActivity(PlaylistSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final PlaylistSelectListLayout playlists = dialog.findViewById(R.id.list);
		for (int i = 0; i < 100 && (playlists.popupList == null || playlists.popupList.getChildCount() == 0); i++) idle();
		final View first = playlists.popupList.getChildAt(0);
		assertTrue("a row is " + first.getHeight() + "px high", first.getHeight() <= 64 * app.getResources().getDisplayMetrics().density);

		FolderTreeScrollTest.dragUp(playlists.popupList);
		idle();
		View zulu = null;
		for (int i = 0; i < playlists.popupList.getChildCount(); i++) {
			final View row = playlists.popupList.getChildAt(i);
			if ("Zulu".equals(((FastTextView) row.findViewById(R.id.res_7f0d001d)).getText().toString())) zulu = row;
		}
		final Rect shown = new Rect();
		assertTrue("Zulu is not shown whole", zulu != null && zulu.getGlobalVisibleRect(shown) && shown.height() == zulu.getHeight());
		MainScreenJobsTest.tap(zulu);
		idle(); // the list clicks the row once it has shown it pressed
		try (Cursor c = db.rawQuery("SELECT folder_file_id FROM playlist_entries WHERE playlist_id=4", null)) {
			assertTrue("Zulu got no track", c.moveToNext());
			assertEquals(1, c.getLong(0));
		}
	}

	private void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}
}
