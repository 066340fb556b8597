package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The unlock dialog: a well-formed e-mail and order number are saved and handed to the licence check, which
 * (its stand-in refuses) answers with the unlock error; a malformed order number never reaches the check.
 */
@RunWith(RobolectricTestRunner.class)
public class APMUnlockDialogActivityTest {
	private static APMUnlockDialogActivity open(Application app, String email, String pin) {
		APMUnlockDialogActivity activity = Robolectric.buildActivity(APMUnlockDialogActivity.class,
				new Intent(app, APMUnlockDialogActivity.class)).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.pin)).setText(pin);
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.ok));
		return activity;
	}

	@Test
	public void refusedUnlockSavesTheEntriesAndShowsTheUnlockError() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		APMUnlockDialogActivity activity = open(app, " Buyer@Example.org ", "123456-7-ab");
		assertEquals("buyer@example.org", app.prefs.getString("luae", null));
		assertEquals("123456-7-ab", app.prefs.getString("luao", null));
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(TextAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(app.getString(R.string.amp_unlock_error), alert.getStringExtra("msg"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void malformedOrderNumberIsMarkedAndNotChecked() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		APMUnlockDialogActivity activity = open(app, "buyer@example.org", "1234");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pin_icon).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
