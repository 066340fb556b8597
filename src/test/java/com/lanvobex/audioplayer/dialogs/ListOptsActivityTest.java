package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.EntityTable;
import unnamed.RestLibrary;

/** The library's list options, as the settings' library row opens them: a list checked there shows in the library. */
@RunWith(RobolectricTestRunner.class)
public class ListOptsActivityTest {
	@Test
	public void checkingAListAddsItToTheLibraryLists() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, ListOptsActivity.class).setData(RestLibrary.get(app).rootUri).putExtra("no_settings_but", true);
		ListOptsActivity activity = Robolectric.buildActivity(ListOptsActivity.class, intent).setup().get();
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
}
