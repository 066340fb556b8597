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
 * root's search row, what is typed becomes the page's filter.
 */
@RunWith(RobolectricTestRunner.class)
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
	public void typingSetsTheSearchPagesFilter() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		com.lanvobex.audioplayer.preference.TypedPrefs.library_lists = 1 | 1 << 10; // the folders and the search
		ListWidget list = MainScreenListTest.start(unnamed.RestLibrary.get(app).getContentUri());
		android.net.Uri search = unnamed.RestLibrary.get(app).searchProvider.getContentUri();
		list.onChildViewClicked(list.getChildAt(1)); // the search row
		for (int i = 0; i < 100 && !search.equals(list.getStateValue(R.id.uri)); i++) idle(app);
		list.getRootView().findViewById(R.id.navbutton_more).performClick(); // the More panel holds the field
		ListSearchEditText field = list.getRootView().findViewById(R.id.list_search);
		assertTrue(field.isShown());

		field.setText("Tid");
		for (int i = 0; i < 20; i++) idle(app);

		assertEquals("Tid", list.getSearchText()); // the search page's filter
	}

	private static void idle(android.app.Application app) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((unnamed.ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}
}
