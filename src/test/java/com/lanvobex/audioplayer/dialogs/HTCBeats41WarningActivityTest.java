package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Beats warning: "leave Beats" with the box checked stores 2 (never ask); "disable" on a device whose audio
 * manager has no Beats switch falls back to 2 as well. Either answer is saved to the app's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class HTCBeats41WarningActivityTest {
	private static HTCBeats41WarningActivity open(Application app) {
		// As showWarningIfNeeded starts it.
		return Robolectric.buildActivity(HTCBeats41WarningActivity.class,
				new Intent(app, HTCBeats41WarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	@Test
	public void leaveBeatsWithTheBoxCheckedIsRememberedAndCloses() {
		Application app = RuntimeEnvironment.getApplication();
		HTCBeats41WarningActivity activity = open(app);
		((CheckBox) activity.findViewById(R.id.disablefuture)).setChecked(true);
		Finger.tap(activity.findViewById(R.id.dialog_discard_button));
		assertEquals(2, TypedPrefs.htc_41_beats_state);
		assertEquals(2, com.lanvobex.audioplayer.Application.getInstance().getPreferences().getInt("htc_41_beats_state", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void disableWithoutABeatsSwitchFallsBackToLeaveAlone() {
		Application app = RuntimeEnvironment.getApplication();
		HTCBeats41WarningActivity activity = open(app);
		Finger.tap(activity.findViewById(R.id.dialog_apply_button));
		assertEquals(2, TypedPrefs.htc_41_beats_state);
	}
}
