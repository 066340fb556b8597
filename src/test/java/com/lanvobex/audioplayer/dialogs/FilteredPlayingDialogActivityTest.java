package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The filtered-playing question, started by the main screen for request 1100: "tracked" answers 1, "filtered" 2, and a
 * dismissal RESULT_CANCELED; with the box checked the answer is kept as pl_filter_mode.
 */
@RunWith(RobolectricTestRunner.class)
public class FilteredPlayingDialogActivityTest {
	private FilteredPlayingDialogActivity ask() {
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FilteredPlayingDialogActivity.launch(main);
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1100, asked.requestCode);
		return Robolectric.buildActivity(FilteredPlayingDialogActivity.class, asked.intent).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void trackedAnswersOne() {
		FilteredPlayingDialogActivity dialog = ask();
		int kept = Application.getInstance().getPreferences().getInt("pl_filter_mode", 0);
		Finger.tap(dialog.findViewById(R.id.dialog_apply_button));
		assertEquals(1, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());
		assertEquals(kept, Application.getInstance().getPreferences().getInt("pl_filter_mode", 0)); // the box unchecked
	}

	@Test
	public void filteredAnswersTwoAndTheCheckedBoxKeepsIt() {
		FilteredPlayingDialogActivity dialog = ask();
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		Finger.tap(dialog.findViewById(R.id.dialog_save_button));
		assertEquals(2, shadowOf(dialog).getResultCode());
		assertEquals(2, Application.getInstance().getPreferences().getInt("pl_filter_mode", 0));
	}

	@Test
	public void dismissedAnswersCanceled() {
		FilteredPlayingDialogActivity dialog = ask();
		dialog.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}
}
