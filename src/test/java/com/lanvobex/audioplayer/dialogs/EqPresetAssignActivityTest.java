package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.base.FastTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ActivityRouter;
import unnamed.RestLibrary;

/**
 * The assign dialog that the eq preset list opens for one selected preset: OK binds the preset to the checked
 * outputs through the data commands; a target of more than one preset cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class EqPresetAssignActivityTest {
	@Test
	public void okBindsThePresetToTheCheckedOutputs() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getSystemService("DataCmdExecutor"); // the data commands, as the running player service has them
		Uri presetsUri = RestLibrary.get(context).eqPresets.getContentUri();
		long id;
		try (Cursor c = context.getContentResolver().query(presetsUri, new String[] {"eq_presets._id"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			id = c.getLong(0);
		}
		// As the preset list routes it: the preset's uri and id, its bindings, its name as the label
		ContentValues values = new ContentValues();
		values.put("bind_to_speaker", 1);
		Bundle extras = new Bundle();
		extras.putString("dialog_edit_label", "Harbour");
		ActivityRouter.routeByName(context, "dialogs.EqPresetAssignActivity", 0, new UriAndIds(presetsUri, new long[] {id}, values, extras));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EqPresetAssignActivity.class.getName(), intent.getComponent().getClassName());

		EqPresetAssignActivity activity = Robolectric.buildActivity(EqPresetAssignActivity.class, intent).setup().get();
		assertTrue(((FastTextView) activity.findViewById(R.id.label)).getTextString().contains("Harbour"));
		((CheckBox) activity.findViewById(R.id.bind_to_bt)).setChecked(true);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.button1));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// The update runs on the data commands' thread
		int[] bindings = {-1, -1};
		for (int i = 0; i < 100 && bindings[0] != 1; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			try (Cursor c = context.getContentResolver().query(presetsUri, new String[] {"bind_to_bt", "bind_to_speaker"}, "_id=?", new String[] {Long.toString(id)}, null)) {
				c.moveToFirst();
				bindings = new int[] {c.getInt(0), c.getInt(1)};
			}
		}
		assertEquals(1, bindings[0]);
		assertEquals(0, bindings[1]);
	}

	@Test
	public void aTargetOfTwoPresetsIsCanceled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Uri presetsUri = RestLibrary.get(context).eqPresets.getContentUri();
		ActivityRouter.routeByName(context, "dialogs.EqPresetAssignActivity", 0, new UriAndIds(presetsUri, new long[] {1, 2}, new ContentValues(), new Bundle()));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		EqPresetAssignActivity activity = Robolectric.buildActivity(EqPresetAssignActivity.class, intent).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(null, activity.mTarget);
	}
}
