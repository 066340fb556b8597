package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.provider.EqContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EQ preset form, as the preset list opens it: a new preset is offered the next free numbered
 * name, an edited one shows its name and bindings, and OK hands the choices back (a blank name is
 * refused).
 */
@RunWith(RobolectricTestRunner.class)
public class EqPresetEditActivityTest {

	private static long insert(String name, int bindToWired) {
		ContentValues v = new ContentValues();
		v.put("_data", "/eq/" + name);
		v.put("name", name);
		v.put("bind_to_wired", bindToWired);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(EqContract.PRESETS_URI, v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	@Test
	public void aNewPresetGetsTheNextNumberedNameAndOkReturnsTheChoices() {
		String prefix = RuntimeEnvironment.getApplication().getString(R.string.eq_preset_default_name) + " ";
		insert(prefix + "3", 0);
		insert(prefix + "10", 0);
		EqPresetEditActivity activity = Robolectric.buildActivity(EqPresetEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EqPresetEditActivity.class)).setup().get();
		EditText name = (EditText) activity.findViewById(R.id.name);
		assertEquals(prefix + "11", name.getText().toString());

		name.setText("   ");
		Finger.tap(activity.findViewById(R.id.btn1));
		assertFalse(activity.isFinishing());

		name.setText("Hall");
		((CheckBox) activity.findViewById(R.id.bind_to_speaker)).setChecked(true);
		Finger.tap(activity.findViewById(R.id.btn1));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Hall", result.getStringExtra("name"));
		assertTrue(result.getBooleanExtra("bind_to_speaker", false));
		assertFalse(result.getBooleanExtra("bind_to_wired", true));
		assertFalse(result.hasExtra("edit_id"));
	}

	@Test
	public void anEditedPresetShowsItsNameAndBindingsAndReturnsItsId() {
		long id = insert("Rock", 1);
		EqPresetEditActivity activity = Robolectric.buildActivity(EqPresetEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EqPresetEditActivity.class)
						.putExtra("edit_id", id).putExtra("just_assign", false)).setup().get();
		assertEquals("Rock", ((EditText) activity.findViewById(R.id.name)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.bind_to_wired)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.bind_to_speaker)).isChecked());

		Finger.tap(activity.findViewById(R.id.btn1));
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(id, result.getLongExtra("edit_id", 0));
		assertEquals("Rock", result.getStringExtra("name"));
		assertTrue(result.getBooleanExtra("bind_to_wired", false));
	}
}
