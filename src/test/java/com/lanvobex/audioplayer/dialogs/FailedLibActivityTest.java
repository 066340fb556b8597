package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.AppState;

/**
 * The failed-library dialog: with the native libraries loaded nothing is shown; after a failed load it opens with
 * the failure text and one Exit button, which closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedLibActivityTest {
	@Test
	public void shownOnlyAfterAFailedLoadAndExitCloses() {
		Application app = RuntimeEnvironment.getApplication();
		AppState.state = 2;
		FailedLibActivity.startIfNeeded(app);
		assertNull(shadowOf(app).getNextStartedActivity());

		AppState.state = -1;
		FailedLibActivity.startIfNeeded(app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FailedLibActivity.class.getName(), intent.getComponent().getClassName());

		FailedLibActivity activity = Robolectric.buildActivity(FailedLibActivity.class, intent).setup().get();
		assertEquals(activity.getString(2131231743), ((TextView) activity.findViewById(R.id.text)).getText().toString());
		Button exit = activity.findViewById(R.id.btn1);
		assertEquals(activity.getString(R.string.exit), exit.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.btn2).getVisibility());
		Finger.tap(exit);
		assertTrue(activity.isFinishing());
	}
}
