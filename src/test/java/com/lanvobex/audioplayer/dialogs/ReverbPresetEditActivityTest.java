package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RestLibrary;

/**
 * The reverb preset name form, as the reverb preset list's save action opens it: a name that a
 * preset has already offers to overwrite it, a blank name can't be confirmed, and confirm hands
 * back the trimmed name.
 */
@RunWith(RobolectricTestRunner.class)
public class ReverbPresetEditActivityTest {

	@Test
	public void confirmReturnsTheTrimmedNameAndAnExistingNameOffersOverwrite() {
		Uri presets = RestLibrary.get(RuntimeEnvironment.getApplication()).reverbPresetProvider.getContentUri();
		String existing;
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(presets, new String[] {"reverb_presets.name"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			existing = c.getString(0);
		}
		ReverbPresetEditActivity activity = Robolectric.buildActivity(ReverbPresetEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReverbPresetEditActivity.class)
						.putExtra("name", "My preset").putExtra("nameCol", "reverb_presets.name").setData(presets)).setup().get();
		EditText name = (EditText) activity.findViewById(R.id.name_edit);
		FastButton confirm = (FastButton) activity.findViewById(R.id.positive_btn);
		assertEquals("My preset", name.getText().toString());
		assertEquals(activity.getString(R.string.confirm), confirm.getText().toString());

		name.setText(existing.toUpperCase());
		assertEquals(activity.getString(R.string.overwrite_preset), confirm.getText().toString());

		name.setText("   ");
		assertFalse(confirm.isEnabled());

		name.setText("  Hall ");
		assertTrue(confirm.isEnabled());
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(confirm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Hall", shadowOf(activity).getResultIntent().getStringExtra("name"));
		assertTrue(activity.isFinishing());
	}
}
