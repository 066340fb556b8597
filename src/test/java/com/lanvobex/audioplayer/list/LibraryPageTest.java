package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.FastTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.MessageBus;
import unnamed.RestLibrary;

/**
 * The main screen opened on the library's files list: its list widget (ListWidget and its
 * ListController, inflated from activity_main) shows one row per file the provider holds, with its
 * title, and a tap on a track row posts the player's open-and-play command with that track's uri.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPageTest {
	private final List<Object> played = new ArrayList<>();
	private Uri files;
	private ListWidget list;

	/** The main screen opened on the files list, its three rows loaded */
	@Before
	public void openTheFilesPage() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ((DatabaseProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/music/', '/music/', 0, '/', 3, 3, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES"
				+ " (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 2), (3, 1, '03 Tide.mp3', 3, 'Tide', 3)");
		MessageBus.MessageBusHelper.getBus(app, R.id.bus_player_cmd).subscribe((MessageBus.BusMessageListener) (bus, msg, arg1, arg2, obj) -> {
			if (msg == 2131558602) played.add(obj);
		});
		files = RestLibrary.get(app).files.getContentUri();

		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", files, app, MainActivity.class)).setup().get();
		list = main.findViewById(R.id.bus_library);
		// The rows load on the data thread and show on the main thread.
		for (int i = 0; i < 100 && list.getChildCount() < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void aFilesPageShowsTheProvidersRowsAndATapPlaysTheTrack() {
		assertEquals(3, list.getCount());
		assertEquals(3, list.getChildCount());
		String[] titles = {"Harbour", "Lighthouse", "Tide"};
		for (int i = 0; i < 3; i++) assertEquals(titles[i], ((FastTextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());

		list.onChildViewClicked(list.getChildAt(1));
		assertEquals(1, played.size());
		assertEquals(files.buildUpon().appendPath("2").fragment("").clearQuery().appendQueryParameter("pos", "1").build(), played.get(0));
	}

	/** With the "add to queue" tap action (3) a tap queues the row's track through the data commands instead of playing it */
	@Test
	public void aTapWithTheQueueActionQueuesTheTrack() {
		final List<Object> queued = new ArrayList<>();
		MessageBus.MessageBusHelper.getBus(list.getContext(), 2131558455).subscribe((MessageBus.BusMessageListener) (bus, msg, arg1, arg2, obj) -> {
			if (msg == 2131558526) queued.add(obj);
		});
		TypedPrefs.list_item_action = 3;
		try {
			list.onChildViewClicked(list.getChildAt(2));
		} finally {
			TypedPrefs.list_item_action = 0;
		}

		assertEquals(0, played.size());
		assertEquals(1, queued.size());
		assertArrayEquals(new long[] {3}, ((UriAndIds) queued.get(0)).ids);
	}

	/** A long press checks its row, starting selection mode; there a tap checks the row and plays nothing */
	@Test
	public void aLongPressSelectsAndATapInSelectionModeSelectsTheRow() {
		list.onChildViewLongClicked(list.getChildAt(0));
		assertEquals(1, list.getModalState());
		list.onChildViewClicked(list.getChildAt(1));

		assertEquals(0, played.size());
		assertEquals(2, list.getSelectionCount());
	}
}
