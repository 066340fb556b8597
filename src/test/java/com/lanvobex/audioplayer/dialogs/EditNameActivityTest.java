package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RestLibrary;

/**
 * The name dialog that the playlist list opens to create a playlist: a blank name or the name of a playlist that
 * exists keeps OK off, a new name turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditNameActivityTest {
	private static void finishChecks() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void blankOrTakenNameKeepsOkOffAndNewNameTurnsItOn() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final ContentValues evening = new ContentValues();
		evening.put("playlist", "Evening");
		assertNotNull(context.getContentResolver().insert(RestLibrary.get(context).playlists.getContentUri(), evening));

		// As the playlist list sends it (ActivityRouter puts the UriAndIds in a Bundle under "obj").
		final Bundle extras = new Bundle();
		extras.putString("dialog_title", context.getString(R.string.menu_playlist_create));
		extras.putString("dialog_edit_field", "playlist");
		final Bundle obj = new Bundle();
		obj.putParcelable("obj", new UriAndIds(RestLibrary.get(context).playlists.getContentUri(), new long[0], new ContentValues(), extras));
		final Intent intent = new Intent().setClassName(context, EditNameActivity.class.getName()).putExtra("obj", obj);
		final EditNameActivity activity = Robolectric.buildActivity(EditNameActivity.class, intent).setup().get();
		final EditText edit = activity.findViewById(R.id.edit_text);

		edit.setText("   ");
		finishChecks();
		assertFalse(activity.findViewById(R.id.positiveButton).isEnabled());

		edit.setText("Evening");
		finishChecks();
		assertFalse(activity.findViewById(R.id.positiveButton).isEnabled());
		assertEquals(activity.getString(R.string.error_name_already_exists), String.valueOf(edit.getError()));

		edit.setText("Road trip");
		finishChecks();
		assertTrue(activity.findViewById(R.id.positiveButton).isEnabled());
		assertNull(edit.getError());
	}

	/** The playlist select dialog's create row opens the dialog; OK inserts the playlist under the typed name, and the tracks go to it */
	@Test
	public void theCreateRowsDialogInsertsThePlaylistOnOk() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		context.getSystemService("DataCmdExecutor");
		final Bundle obj = new Bundle();
		obj.putParcelable("obj", new UriAndIds(RestLibrary.get(context).files.getContentUri(), new long[] {7}, null, new Bundle()));
		final PlaylistSelectActivity select = Robolectric.buildActivity(PlaylistSelectActivity.class,
				new Intent().setClassName(context, PlaylistSelectActivity.class.getName()).putExtra("obj", obj)).setup().get();
		ScreenLayoutsTest.layOut(select);
		ScreenLayoutsTest.tap(select.findViewById(R.id.create_button));
		final EditNameActivity activity = Robolectric.buildActivity(EditNameActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
		finishChecks();
		((EditText) activity.findViewById(R.id.edit_text)).setText("Road trip");
		finishChecks();
		// the select dialog then asks the service to add its tracks to the new playlist
		final java.util.List<Object> sent = new java.util.ArrayList<>();
		final unnamed.MessageBus.BusMessageListener service = (bus, msgId, arg1, arg2, o) -> {
			if (msgId == R.id.SVC_MSG_UPD_ADD_TO_PLAYLIST) sent.add(o);
		};
		unnamed.MessageBus.MessageBusHelper.getBus(select, R.id.bus_data_cmd).subscribe(service);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.positiveButton));
		finishChecks();
		assertEquals(1, count(context, "Road trip"));
		assertEquals(1, sent.size());
		final UriAndIds request = (UriAndIds) sent.get(0);
		assertEquals(7, request.ids[0]);
		try (android.database.Cursor c = context.getContentResolver().query(RestLibrary.get(context).playlists.getContentUri(),
				new String[] {"playlists._id"}, "playlist=?", new String[] {"Road trip"}, null)) {
			c.moveToFirst();
			assertEquals(c.getLong(0), request.extraParams.getLong("_id"));
		}
	}

	/** The playlist list's rename command opens the dialog in edit mode; OK renames the playlist */
	@Test
	public void theListsRenameRenamesThePlaylistOnOk() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		context.getSystemService("DataCmdExecutor");
		final ContentValues evening = new ContentValues();
		evening.put("playlist", "Evening");
		final long id = Long.parseLong(context.getContentResolver().insert(RestLibrary.get(context).playlists.getContentUri(), evening).getLastPathSegment());
		// as PlaylistItemsBrowser.getEditInfo gives it for the selected row
		final Bundle extras = new Bundle();
		extras.putBoolean("dialog_edit_mode", true);
		extras.putString("dialog_default_text", "Evening");
		extras.putString("dialog_edit_field", "playlist");
		final Bundle obj = new Bundle();
		obj.putParcelable("obj", new UriAndIds(RestLibrary.get(context).playlists.getContentUri(), new long[] {id}, null, extras));
		final EditNameActivity activity = Robolectric.buildActivity(EditNameActivity.class,
				new Intent().setClassName(context, EditNameActivity.class.getName()).putExtra("obj", obj)).setup().get();
		((EditText) activity.findViewById(R.id.edit_text)).setText("Late evening");
		finishChecks();
		ScreenLayoutsTest.tap(activity.findViewById(R.id.positiveButton));
		finishChecks();
		assertEquals(1, count(context, "Late evening"));
		assertEquals(0, count(context, "Evening"));
	}

	private static int count(Context context, String name) {
		try (android.database.Cursor c = context.getContentResolver().query(RestLibrary.get(context).playlists.getContentUri(),
				new String[] {"playlists._id"}, "playlist=?", new String[] {name}, null)) {
			return c.getCount();
		}
	}
}
