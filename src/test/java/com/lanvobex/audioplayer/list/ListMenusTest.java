package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BusActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/**
 * The lists' selection menu on the main screen: a long press and a tap select rows, the menu shows
 * the page's commands, and a command's button does its job on the selected rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ListMenusTest {
	private Application app;
	private MainActivity main;
	private ListWidget list;

	@Test
	public void addToQueueQueuesTheSelectedTracks() {
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri(), 3);
		list.onChildViewLongClicked(list.getChildAt(0));
		list.onChildViewClicked(list.getChildAt(2));

		tap("Add to queue");

		assertEquals(0, list.getModalState());
		assertEquals("1,3", column("SELECT folder_file_id FROM queue ORDER BY folder_file_id"));
	}

	/** The library of three tracks, one playlist; the main screen opened on uri until rows rows show */
	private void open(Uri uri, int rows) {
		app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = db();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/music/', '/music/', 0, '/', 3, 3, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES"
				+ " (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 2), (3, 1, '03 Tide.mp3', 3, 'Tide', 3)");
		app.getSystemService("DataCmdExecutor");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", uri, app, MainActivity.class)).setup().get();
		list = main.findViewById(R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() < rows; i++) idle();
		System.clearProperty("robolectric.createActivityContexts");
	}

	/** Taps the shown selection menu's button that reads label, and lets the commands run */
	private void tap(String label) {
		idle();
		BusActionButton button = find(main.findViewById(R.id.selection_menu_content), label);
		assertNotNull(label, button);
		button.performClick();
		for (int i = 0; i < 5; i++) idle();
	}

	private static BusActionButton find(View v, String label) {
		if (v instanceof BusActionButton && label.equals(String.valueOf(((BusActionButton) v).getText()))) return (BusActionButton) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				BusActionButton found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}

	private SQLiteDatabase db() {
		return ((DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
	}

	/** The query's first column, its rows joined by commas */
	private String column(String sql) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db().rawQuery(sql, null)) {
			while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
		}
		return sb.toString();
	}
}
