package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.ChangelogActivity;
import com.lanvobex.widget.FastTextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AbstractVolumeControl;
import unnamed.RestLibrary;

/** The eq preset popup lists the library's presets, a nameless built-in one under its name from the app's preset names, and a chosen one is posted to the DSP command bus. */
@RunWith(RobolectricTestRunner.class)
public class EqPresetPopupTest {

	@Test
	public void theOpenedPopupListsThePresetsAndAChoicePostsItsSettings() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
		Uri presetsUri = RestLibrary.get(activity).eqPresets.getContentUri();
		long id;
		int presetNo, count;
		String data;
		try (Cursor c = activity.getContentResolver().query(presetsUri, new String[] {"eq_presets._id", "preset", "eq_presets._data"}, null, null, null)) {
			count = c.getCount();
			assertTrue(c.moveToFirst());
			id = c.getLong(0);
			presetNo = c.getInt(1);
			data = c.getString(2);
		}
		ContentValues nameless = new ContentValues();
		nameless.put("name", "");
		activity.getContentResolver().update(presetsUri, nameless, "_id=?", new String[] {Long.toString(id)});
		ScreenStates screen = new ScreenStates(activity);
		screen.state(R.id.bus_player);
		screen.state(R.id.bus_primary);
		EqPresetPopupListLayout presets = new EqPresetPopupListLayout(screen, null);
		PopupScreen.show(activity, presets, R.id.frequency_response);

		PopupScreen.open(presets);
		assertTrue(count > 0);
		assertEquals(count, presets.listAdapter.getCount());
		View row = presets.popupList.getChildAt(0);
		// a nameless preset shows the app's name for its number
		String name = activity.getResources().getStringArray(R.array.eq_preset_names)[presetNo];
		assertEquals(name, ((FastTextView) row.findViewById(R.id.res_7f0d001d)).getText().toString());

		List<AbstractVolumeControl.Snapshot> posted = PopupScreen.tapPosts(row, R.id.bus_secondary, R.id.res_7f0d00ff);
		assertEquals(1, posted.size());
		assertEquals(id, posted.get(0).timeMillis);
		assertEquals(name, posted.get(0).tag);
		assertEquals(data, posted.get(0).label);
		assertEquals(1, presets.state);
		assertTrue(row.isActivated());
	}
}
