package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.PlaylistSelectActivity;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.FastTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageBus;
import unnamed.RestLibrary;

/** "Add to playlist": the dialog lists the library's playlists, and a chosen one goes to the service with the tracks to add to it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSelectTest {

	@Test
	public void theDialogListsThePlaylistsAndAChoiceAsksTheServiceToAddTheTracksToIt() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ContentValues evening = new ContentValues();
		evening.put("playlist", "Evening");
		long eveningId = Long.parseLong(context.getContentResolver().insert(RestLibrary.get(context).playlists.getContentUri(), evening).getLastPathSegment());
		// as a track list's menu sends it: the tracks to add, under "obj" in a Bundle
		UriAndIds tracks = new UriAndIds(RestLibrary.get(context).files.getContentUri(), new long[] {7, 8}, null, new Bundle());
		Bundle obj = new Bundle();
		obj.putParcelable("obj", tracks);
		Intent intent = new Intent().setClassName(context, PlaylistSelectActivity.class.getName()).putExtra("obj", obj);
		PlaylistSelectActivity activity = Robolectric.buildActivity(PlaylistSelectActivity.class, intent).setup().get();
		PlaylistSelectListLayout playlists = activity.findViewById(R.id.list);
		for (int i = 0; i < 200 && playlists.listAdapter.getCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1, playlists.listAdapter.getCount());
		View row = playlists.popupList.getChildAt(0);
		assertEquals("Evening", ((FastTextView) row.findViewById(R.id.res_7f0d001d)).getText().toString());

		List<Object> sent = new ArrayList<>();
		MessageBus.BusMessageListener service = (bus, msgId, arg1, arg2, o) -> {
			if (msgId == R.id.SVC_MSG_UPD_ADD_TO_PLAYLIST) sent.add(o);
		};
		MessageBus bus = MessageBus.MessageBusHelper.getBus(activity, R.id.bus_data_cmd);
		bus.subscribe(service);
		try {
			com.lanvobex.audioplayer.MainScreenJobsTest.tap(row);
			// the list clicks the row once it has shown it pressed
			ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		} finally {
			bus.unsubscribe(service);
		}
		assertEquals(1, sent.size());
		UriAndIds request = (UriAndIds) sent.get(0);
		assertEquals(eveningId, request.extraParams.getLong("_id"));
		assertEquals(2, request.ids.length);
	}

	@Test
	public void withoutTracksToAddTheDialogHidesItsCreateButtonAndSaysSo() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(context, PlaylistSelectActivity.class.getName()).putExtra("obj", new Bundle());
		PlaylistSelectActivity activity = Robolectric.buildActivity(PlaylistSelectActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.create_button).getVisibility());
		assertEquals(null, ((PlaylistSelectListLayout) activity.findViewById(R.id.list)).popupList);
		assertEquals(activity.getString(R.string.toast_select_playlist_error), ((android.widget.TextView) activity.findViewById(R.id.dialog_frame_toast_text)).getText().toString());
	}
}
