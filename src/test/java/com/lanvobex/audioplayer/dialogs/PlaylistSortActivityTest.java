package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;

/** The playlist sort dialog as the list's sort command starts it: a sort choice stores the playlist's order */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSortActivityTest {
	@Test
	public void choosingTitleDescendingReordersThePlaylist() {
		final Application app = RuntimeEnvironment.getApplication();
		final SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/sdcard/', 3, 3, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES"
				+ " (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 2), (3, 1, '03 Overture.mp3', 3, 'Overture', 3)");
		app.getSystemService("DataCmdExecutor");
		final Uri root = Uri.parse("content://com.lanvobex.audioplayer.data");
		final ContentValues cv = new ContentValues();
		cv.put("playlist", "Drive");
		final Uri files = root.buildUpon().appendEncodedPath("playlists/" + app.getContentResolver().insert(root.buildUpon().appendEncodedPath("playlists").build(), cv).getLastPathSegment() + "/files").build();
		for (long file : new long[] {1, 2, 3}) {
			final ContentValues entry = new ContentValues();
			entry.put("folder_file_id", file);
			app.getContentResolver().insert(files, entry);
		}

		final Activity host = Robolectric.setupActivity(Activity.class);
		PlaylistSortActivity.launch(host, files);
		final Intent intent = shadowOf(host).getNextStartedActivity();
		final PlaylistSortActivity dialog = Robolectric.buildActivity(PlaylistSortActivity.class, intent).setup().get();
		((CheckBox) dialog.findViewById(R.id.opt_desc)).setChecked(true);
		((RadioButton) ((ViewGroup) dialog.findViewById(R.id.dlg_sort)).findViewWithTag("1")).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();

		final StringBuilder order = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(files, new String[] {"title_tag"}, null, null, null)) {
			while (c.moveToNext()) order.append(c.getString(0)).append(';');
		}
		assertEquals("Overture;Lighthouse;Harbour;", order.toString());
	}

	/** A list that isn't a playlist or the queue can't be sorted: the dialog closes */
	@Test
	public void aListThatCantBeSortedClosesTheDialog() {
		final Activity host = Robolectric.setupActivity(Activity.class);
		PlaylistSortActivity.launch(host, Uri.parse("content://com.lanvobex.audioplayer.data/folders"));
		final PlaylistSortActivity dialog = Robolectric.buildActivity(PlaylistSortActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
	}
}
