package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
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

/** The reverb preset popup lists the presets from the library's provider; a chosen one is posted to the DSP bus and the popup stays open to try the next. */
@RunWith(RobolectricTestRunner.class)
public class ReverbPresetPopupTest {

	@Test
	public void theOpenedPopupListsThePresetsAndAChoicePostsItsSettings() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
		ScreenStates screen = new ScreenStates(activity);
		screen.state(2131558453);
		ReverbPresetPopupListLayout presets = new ReverbPresetPopupListLayout(screen, null);
		PopupScreen.show(activity, presets, R.id.reverb_ctl);

		PopupScreen.open(presets);
		long firstId;
		String firstName, firstData;
		int count;
		try (Cursor c = activity.getContentResolver().query(RestLibrary.get(activity).reverbPresetProvider.getContentUri(),
				new String[] {"reverb_presets._id", "reverb_presets._data", "reverb_presets.name"}, null, null, null)) {
			count = c.getCount();
			c.moveToFirst();
			firstId = c.getLong(0);
			firstData = c.getString(1);
			firstName = c.getString(2);
		}
		assertTrue(count > 0);
		assertEquals(count, presets.listAdapter.getCount());
		View row = presets.popupList.getChildAt(0);
		assertEquals(firstName, ((FastTextView) row.findViewById(R.id.res_7f0d001d)).getText().toString());

		List<AbstractVolumeControl.Snapshot> posted = PopupScreen.tapPosts(row, 2131558454, 2131558656);
		assertEquals(1, posted.size());
		assertEquals(firstId, posted.get(0).timeMillis);
		assertEquals(firstName, posted.get(0).tag);
		assertEquals(firstData, posted.get(0).label);
		assertEquals(1, presets.state);
		assertTrue(row.isActivated());
	}
}
