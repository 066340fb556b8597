package com.lanvobex.widget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.EqPresetActivity;
import com.lanvobex.audioplayer.rest.provider.EqContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The answer of a question dialog (AlertDialogActivity) reaches the listeners its asker set, by the dialog's serial. */
@RunWith(RobolectricTestRunner.class)
public class PseudoAlertDialogTest {
	/** Shows the question the asker started, as the system would, and presses one of its views. */
	private static void answer(Activity asker, int viewId) {
		Intent question = shadowOf(asker).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), question.getComponent().getClassName());
		AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, question).setup().get();
		dialog.findViewById(viewId).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static int count(Activity a, long id) {
		try (Cursor c = a.getContentResolver().query(EqContract.PRESETS_URI, new String[] {"eq_presets._id"},
				"eq_presets._id=?", new String[] {Long.toString(id)}, null)) {
			return c.getCount();
		}
	}

	@Test
	public void deletingAPresetHappensOnOkAndNotOnCancel() {
		ContentValues v = new ContentValues();
		v.put("_data", "preamp=3");
		v.put("name", "Rock");
		long rock = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(EqContract.PRESETS_URI, v).getLastPathSegment());
		EqPresetActivity list = Robolectric.buildActivity(EqPresetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EqPresetActivity.class)).setup().get();

		list.handleMenuItem(new RoboMenuItem(R.id.delete), rock);
		answer(list, R.id.button2);
		assertEquals(1, count(list, rock));

		list.handleMenuItem(new RoboMenuItem(R.id.delete), rock);
		answer(list, R.id.button1);
		assertEquals(0, count(list, rock));
	}
}
