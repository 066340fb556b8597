package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.list.ListMenusTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;

/**
 * On a short screen the playlist sort dialog, opened by a finger from a playlist's selection menu, shows Close in the
 * window; a finger's drags scroll its orders, and Sort rating, below the window before, is then chosen by a finger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h300dp")
public class PlaylistSortShortScreenTest {
	/** Whether the view is shown whole: no parent, nor the window, cuts any of it off */
	static boolean whole(View v) {
		final Rect shown = new Rect();
		return v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight() && v.getHeight() > 0;
	}

	@Test
	public void theOrdersDraggedByAFingerShowSortRatingToChoose() {
		final Application app = RuntimeEnvironment.getApplication();
		final SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/music/', '/music/', 0, '/', 2, 2, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, rating, created_at) VALUES"
				+ " (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1, 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 5, 2)");
		app.getSystemService("DataCmdExecutor");
		final Uri root = Uri.parse("content://com.lanvobex.audioplayer.data");
		final ContentValues cv = new ContentValues();
		cv.put("playlist", "Drive");
		final Uri files = root.buildUpon().appendEncodedPath("playlists/" + app.getContentResolver().insert(root.buildUpon().appendEncodedPath("playlists").build(), cv).getLastPathSegment() + "/files").build();
		for (long file : new long[] {1, 2}) {
			final ContentValues entry = new ContentValues();
			entry.put("folder_file_id", file);
			app.getContentResolver().insert(files, entry);
		}
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", files, app, MainActivity.class)).setup().get();
		System.clearProperty("robolectric.createActivityContexts");
		final ViewGroup list = main.findViewById(R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) idle(app);
		MainScreenJobsTest.longPress(list.getChildAt(0));
		idle(app);
		FolderTreeScrollTest.dragUp(main.findViewById(R.id.selection_menu_content)); // the menu's lower commands brought in
		idle(app);
		final View sort = ListMenusTest.find(main.findViewById(R.id.selection_menu_content), "Sort");
		assertTrue("Sort is not shown whole", whole(sort));
		MainScreenJobsTest.tap(sort);
		idle(app);
		final Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistSortActivity.class.getName(), open.getComponent().getClassName());
		final PlaylistSortActivity dialog = Robolectric.buildActivity(PlaylistSortActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("Close lies out of the window", whole(dialog.findViewById(R.id.dlg_close)));
		final ViewGroup orders = dialog.findViewById(R.id.dlg_sort);
		final RadioButton rating = orders.findViewWithTag("8");
		assertFalse(whole(rating));

		for (int i = 0; i < 2; i++) {
			FolderTreeScrollTest.dragUp((View) orders.getParent());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}

		assertTrue("Sort rating is not shown whole", whole(rating));
		MainScreenJobsTest.tap(rating);
		idle(app);
		assertTrue(rating.isChecked());
		final StringBuilder order = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(files, new String[] {"title_tag"}, null, null, null)) {
			while (c.moveToNext()) order.append(c.getString(0)).append(';');
		}
		assertEquals("Lighthouse;Harbour;", order.toString());
		assertFalse("the drags closed the dialog", dialog.isFinishing());
		Finger.tap(dialog.findViewById(R.id.dlg_close));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(dialog.isFinishing());
	}

	private static void idle(Application app) {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}
}
