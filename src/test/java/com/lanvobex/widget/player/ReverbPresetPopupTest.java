package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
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

/** The reverb preset popup lists the presets from the library's provider; a chosen one is posted to the DSP bus and the popup stays open to try the next. */
@RunWith(RobolectricTestRunner.class)
public class ReverbPresetPopupTest {

	@Test
	public void theOpenedPopupListsThePresetsAndAChoicePostsItsSettings() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
		ScreenStates screen = new ScreenStates(activity);
		screen.state(R.id.reverb_ctl);
		MenuPlaceholderLayout root = new MenuPlaceholderLayout(screen);
		root.setId(R.id.res_7f0d0017); // the popups' default anchor
		ReverbPresetPopupListLayout presets = new ReverbPresetPopupListLayout(screen, null);
		presets.setId(R.id.reverb_ctl);
		root.addView(presets, new FastLayout.FlexLayoutParams(200, 60));
		// as the skin's layout places it: shown over the screen while the popup scene is on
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

		List<AbstractVolumeControl.Snapshot> posted = new ArrayList<>();
		MessageBus.BusMessageListener dsp = (bus, msgId, arg1, arg2, obj) -> {
			if (msgId == R.id.selectReverbPresetToast) posted.add((AbstractVolumeControl.Snapshot) obj);
		};
		MessageBus bus = ScreenStates.bus(2131558454);
		bus.subscribe(dsp);
		try {
			row.performClick();
		} finally {
			bus.unsubscribe(dsp);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1, posted.size());
		assertEquals(firstId, posted.get(0).timeMillis);
		assertEquals(firstName, posted.get(0).tag);
		assertEquals(firstData, posted.get(0).label);
		assertEquals(1, presets.state);
		assertTrue(row.isActivated());
	}
}
