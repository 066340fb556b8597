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
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.MenuPlaceholderLayout;
import com.lanvobex.widget.SceneParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AbstractVolumeControl;
import unnamed.MessageBus;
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
		MenuPlaceholderLayout root = new MenuPlaceholderLayout(screen);
		root.setId(R.id.res_7f0d0017); // the popups' default anchor
		EqPresetPopupListLayout presets = new EqPresetPopupListLayout(screen, null);
		presets.setId(R.id.frequency_response);
		root.addView(presets, new FastLayout.FlexLayoutParams(200, 60));
		SceneParams.CapturedSceneParams shown = new SceneParams.CapturedSceneParams(presets, true);
		shown.setToVisibility(View.VISIBLE);
		root.getScene().applySceneParams(shown, R.id.POST_popupScene2, 0, new FastLayout.FlexLayoutParams(200, 400), null, 0);
		activity.setContentView(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);

		presets.performClick();
		for (int i = 0; i < 200 && presets.listAdapter.getCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(count > 0);
		assertEquals(count, presets.listAdapter.getCount());
		View row = presets.popupList.getChildAt(0);
		// a nameless preset shows the app's name for its number
		String name = activity.getResources().getStringArray(R.array.eq_preset_names)[presetNo];
		assertEquals(name, ((FastTextView) row.findViewById(R.id.res_7f0d001d)).getText().toString());

		List<AbstractVolumeControl.Snapshot> posted = new ArrayList<>();
		MessageBus.BusMessageListener dsp = (bus, msgId, arg1, arg2, obj) -> {
			if (msgId == R.id.res_7f0d00ff) posted.add((AbstractVolumeControl.Snapshot) obj);
		};
		MessageBus bus = ScreenStates.bus(R.id.bus_secondary);
		bus.subscribe(dsp);
		try {
			row.performClick();
		} finally {
			bus.unsubscribe(dsp);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1, posted.size());
		assertEquals(id, posted.get(0).timeMillis);
		assertEquals(name, posted.get(0).tag);
		assertEquals(data, posted.get(0).label);
		assertEquals(1, presets.state);
		assertTrue(row.isActivated());
	}
}
