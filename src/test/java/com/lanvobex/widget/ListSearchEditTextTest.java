package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.list.MainScreenListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen's list search field, in the nav bar's More panel: on the search page, opened by a tap on the library
 * root's search row, what is typed becomes the page's filter and the page shows the matching title's rows (a new
 * install searches every category).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ListSearchEditTextTest {
	/** The host both kinds of bus are looked up from. */
	static final class Host extends BusCheckBoxTest.Host implements common.BusHost {
		final RatingBarTouchTest.Host buses;

		Host(Activity base) {
			super(base);
			buses = new RatingBarTouchTest.Host(base);
		}

		@Override public MsgBus getMsgBus(int busId) { return buses.getMsgBus(busId); }
	}

	@Test
	public void typingFiltersTheSearchPage() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1, 'Nora Quill', 'Nora Quill')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id) VALUES (1, 'Paper Boats', 'Paper Boats', 1)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, album_id, artist_id, tag_status, created_at) VALUES (2, 7, '02 Tide.mp3', 'Tide', 2, 1, 1, 1, 2)");
		com.lanvobex.audioplayer.preference.TypedPrefs.library_lists = 1 | 1 << 10; // the folders and the search
		ListWidget list = MainScreenListTest.start(unnamed.RestLibrary.get(app).getContentUri());
		android.net.Uri search = unnamed.RestLibrary.get(app).searchProvider.getContentUri();
		list.onChildViewClicked(list.getChildAt(1)); // the search row
		for (int i = 0; i < 100 && !search.equals(list.getStateValue(R.id.uri)); i++) idle(app);
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getRootView().findViewById(R.id.navbutton_more)); // the More panel holds the field
		ListSearchEditText field = list.getRootView().findViewById(R.id.list_search);
		assertTrue(field.isShown());

		com.lanvobex.audioplayer.MainScreenJobsTest.tap(field); // a finger focuses the field, then keys type into it
		assertTrue(field.hasFocus());
		int[][] keys = {{android.view.KeyEvent.KEYCODE_T, android.view.KeyEvent.META_SHIFT_ON}, {android.view.KeyEvent.KEYCODE_I, 0}, {android.view.KeyEvent.KEYCODE_D, 0}};
		for (int[] key : keys) for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP})
			field.getRootView().dispatchKeyEvent(new android.view.KeyEvent(0, 0, action, key[0], 0, key[1]));
		for (int i = 0; i < 50 && list.getChildCount() < 2; i++) idle(app);
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getRootView().findViewById(R.id.navbutton_more)); // the panel closes over the page
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		android.content.Context main = list.getContext();
		while (!(main instanceof com.lanvobex.audioplayer.MainActivity)) main = ((android.content.ContextWrapper) main).getBaseContext();
		com.lanvobex.audioplayer.MainScreenJobsTest.draw((com.lanvobex.audioplayer.MainActivity) main, new java.io.File("target/main-search.png"));

		assertEquals("Tid", list.getSearchText()); // the search page's filter
		assertEquals(2, list.getChildCount());
		assertEquals("Files", ((FastTextView) list.getChildAt(0)).getText().toString()); // the titles' header
		assertEquals("Tide", ((FastTextView) ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString()); // the one title that matches
	}

	private static void idle(android.app.Application app) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((unnamed.ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}
}
