package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RestLibrary;

/**
 * The name dialog that the playlist list opens to create a playlist: a blank name keeps OK off, a new name turns it
 * on once the library has no playlist of that name.
 */
@RunWith(RobolectricTestRunner.class)
public class EditNameActivityTest {
	private static void finishChecks() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void blankNameKeepsOkOffAndNewNameTurnsItOn() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// As the playlist list sends it (ActivityRouter puts the UriAndIds in a Bundle under "obj").
		final Bundle extras = new Bundle();
		extras.putString("dialog_edit_field", "name");
		extras.putString("dialog_default_text", "");
		final Bundle obj = new Bundle();
		obj.putParcelable("obj", new UriAndIds(RestLibrary.get(context).playlists.getContentUri(), new long[0], new ContentValues(), extras));
		final Intent intent = new Intent().setClassName(context, EditNameActivity.class.getName()).putExtra("obj", obj);
		final EditNameActivity activity = Robolectric.buildActivity(EditNameActivity.class, intent).setup().get();
		final EditText edit = activity.findViewById(R.id.edit_text);

		edit.setText("   ");
		finishChecks();
		assertFalse(activity.findViewById(R.id.positiveButton).isEnabled());

		edit.setText("Road trip");
		finishChecks();
		assertTrue(activity.findViewById(R.id.positiveButton).isEnabled());
	}
}
