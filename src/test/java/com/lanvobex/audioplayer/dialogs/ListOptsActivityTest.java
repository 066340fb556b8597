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
	private static ListOptsActivity open(Uri list) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListOptsActivity.class).setData(list).putExtra("no_settings_but", true);
		return Robolectric.buildActivity(ListOptsActivity.class, intent).setup().get();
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
		check.performClick();
		assertTrue((prefs.getInt("library_lists", 0) & bit) != 0);
		check.performClick();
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
		other.performClick();
		assertEquals(((Integer) other.getTag()).intValue(), list.getSortOrder());
		// the last option is the reverse order, which keeps the chosen sort
		((CheckBox) options.getChildAt(options.getChildCount() - 1)).performClick();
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
		files.performClick();
		assertEquals(0, RestLibrary.LibraryConstants.search_cats & bit); // what the search page's query reads
	}
}
