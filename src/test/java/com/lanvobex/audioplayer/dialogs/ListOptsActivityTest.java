package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.EntityTable;
import unnamed.LibraryEntity;
import unnamed.RestLibrary;

/**
 * The list options, opened for the library (as its settings row does) or for a list: a list checked for the library
 * shows in it; a sort chosen for a list is the list's order; a search category unchecked is left out of the search.
 */
@RunWith(RobolectricTestRunner.class)
public class ListOptsActivityTest {
	/** Scrolls the dialog's column until the view shows whole, as a finger would, and hands the view back */
	static android.view.View shown(android.view.View view) {
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		return view;
	}

	private static ListOptsActivity open(Uri list) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListOptsActivity.class).setData(list).putExtra("no_settings_but", true);
		return Robolectric.buildActivity(ListOptsActivity.class, intent).setup().get();
	}

	/** From the launched main screen's root: More, List options; a finger checks a list and OK closes; the root shows it (target/list-opts.png) */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aListTurnedOnByAFingerShowsOnTheRootAfterOk() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		com.lanvobex.audioplayer.list.ListWidget list = com.lanvobex.audioplayer.list.MainScreenListTest.start(null);
		android.app.Activity main = (android.app.Activity) list.getContext();
		com.lanvobex.audioplayer.MainScreenJobsTest.longPress(main.findViewById(R.id.navbutton_folders));
		assertEquals(RestLibrary.get(app).rootUri, list.getStateValue(R.id.uri));
		assertEquals(0, list.getCount()); // a fresh install's root
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_more));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.more_list_opts));
		Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		while (!started.getComponent().getClassName().equals(ListOptsActivity.class.getName())) started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		ListOptsActivity opts = Robolectric.buildActivity(ListOptsActivity.class, started).setup().get();
		ScreenLayoutsTest.layOut(opts);
		ScreenLayoutsTest.stacked(opts, R.id.title, R.id.library_home_section, R.id.library_filter_radios, R.id.reset);
		com.lanvobex.audioplayer.StartTest.writeScreen(opts, new java.io.File("target/list-opts.png"));
		FastLayout checks = (FastLayout) opts.findViewById(R.id.library_home_section);
		CheckBox folders = (CheckBox) checks.getChildAt(1);
		assertTrue(folders.getHeight() >= 48 * opts.getResources().getDisplayMetrics().density - 1);
		assertEquals("OK", String.valueOf(((com.lanvobex.widget.FastButton) opts.findViewById(R.id.reset)).getText()));

		ScreenLayoutsTest.tap(folders);
		assertTrue(folders.isChecked());
		ScreenLayoutsTest.tap(opts.findViewById(R.id.reset));
		assertTrue(opts.isFinishing());
		for (int i = 0; i < 100 && list.getCount() < 1; i++) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
	}

	/** At 300dp high: the root's options opened by a finger, their column dragged to its lowest radio, which a finger sets, and OK, in the window, closes */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w640dp-h300dp-land")
	public void onAShortScreenTheLowestOptionIsDraggedInAndSetBeforeOk() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.app.Activity main = (android.app.Activity) com.lanvobex.audioplayer.list.MainScreenListTest.start(null).getContext();
		com.lanvobex.audioplayer.MainScreenJobsTest.longPress(main.findViewById(R.id.navbutton_folders));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_more));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.more_list_opts));
		Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		while (!started.getComponent().getClassName().equals(ListOptsActivity.class.getName())) started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		ListOptsActivity opts = Robolectric.buildActivity(ListOptsActivity.class, started).setup().get();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		FastLayout radios = (FastLayout) opts.findViewById(R.id.library_filter_radios);
		RadioButton lowest = (RadioButton) radios.getChildAt(radios.getChildCount() - 1);
		android.view.View column = lowest;
		while (!(column instanceof android.widget.ScrollView)) column = (android.view.View) column.getParent();
		android.graphics.Rect shown = new android.graphics.Rect();
		for (int i = 0; i < 10 && !(lowest.getGlobalVisibleRect(shown) && shown.height() == lowest.getHeight()); i++) {
			FolderTreeScrollTest.dragUp(column);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		}
		assertTrue("the lowest radio is not shown whole", lowest.getGlobalVisibleRect(shown) && shown.height() == lowest.getHeight());
		ScreenLayoutsTest.tap(lowest);
		assertTrue(lowest.isChecked());
		Finger.tap(opts.findViewById(R.id.reset));
		assertTrue(opts.isFinishing());
		assertEquals(5, RestLibrary.get(app).getListZoom());
	}

	@Test
	public void checkingAListAddsItToTheLibraryLists() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ListOptsActivity activity = open(RestLibrary.get(app).rootUri);
		FastLayout checks = (FastLayout) activity.findViewById(R.id.library_home_section);
		CheckBox check = null;
		for (int i = checks.getChildCount() - 1; i >= 0 && check == null; i--) {
			if (checks.getChildAt(i) instanceof CheckBox && !((CheckBox) checks.getChildAt(i)).isChecked()) check = (CheckBox) checks.getChildAt(i);
		}
		SharedPreferences prefs = (SharedPreferences) app.getSystemService("__prefs");
		int bit = ((EntityTable.IndexedEntry) check.getTag()).code;
		assertEquals(0, prefs.getInt("library_lists", 0) & bit);
		ScreenLayoutsTest.tap(shown(check));
		assertTrue((prefs.getInt("library_lists", 0) & bit) != 0);
		ScreenLayoutsTest.tap(shown(check));
		assertFalse((prefs.getInt("library_lists", 0) & bit) != 0);
	}

	@Test
	public void aSortChosenForAListIsItsOrderAndReverseKeepsIt() {
		Uri files = RestLibrary.get(RuntimeEnvironment.getApplication()).getContentUri().buildUpon().appendEncodedPath("files").build();
		LibraryEntity.SortSpec list = (LibraryEntity.SortSpec) RestLibrary.get(RuntimeEnvironment.getApplication()).findEntity(files);
		FastLayout options = (FastLayout) open(files).findViewById(R.id.sortOptions);
		RadioButton other = null;
		for (int i = 0; i < options.getChildCount() && other == null; i++) {
			if (options.getChildAt(i) instanceof RadioButton && !((RadioButton) options.getChildAt(i)).isChecked()) other = (RadioButton) options.getChildAt(i);
		}
		ScreenLayoutsTest.tap(other);
		assertEquals(((Integer) other.getTag()).intValue(), list.getSortOrder());
		// the last option is the reverse order, which keeps the chosen sort
		ScreenLayoutsTest.tap(shown(options.getChildAt(options.getChildCount() - 1)));
		assertEquals(0x40000000 | (Integer) other.getTag(), list.getSortOrder());
	}

	@Test
	public void aSearchCategoryUncheckedIsLeftOutOfTheSearch() {
		FastLayout categories = (FastLayout) open(RestLibrary.get(RuntimeEnvironment.getApplication()).searchProvider.getContentUri()).findViewById(R.id.searchCategories);
		CheckBox files = null;
		for (int i = 0; i < categories.getChildCount() && files == null; i++) {
			if (categories.getChildAt(i) instanceof CheckBox) files = (CheckBox) categories.getChildAt(i);
		}
		int bit = (Integer) files.getTag();
		assertTrue(files.isChecked()); // a new install searches every category
		ScreenLayoutsTest.tap(files);
		assertEquals(0, RestLibrary.LibraryConstants.search_cats & bit); // what the search page's query reads
	}
}
