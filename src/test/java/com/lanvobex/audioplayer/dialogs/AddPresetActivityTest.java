package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DataCommandExecutor;
import unnamed.DatabaseProvider;

/**
 * The add-preset dialog that the data commands open (reverb): a blank name keeps the confirm button off, and a name
 * that a stored preset has turns the dialog into that preset's update; a new name saves the reverb's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPresetActivityTest extends PlayerServiceHarness {
	@Test
	public void blankNameKeepsConfirmOffAndAStoredNameBecomesAnUpdate() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// The dialog reads the DSP state bus, which the player's pipeline registers
		startService();
		final SQLiteDatabase db = ((DatabaseProvider) context.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO reverb_presets (name, _data) VALUES (?, ?)", new Object[] {"Hall", "room=80"});

		final DataCommandExecutor commands = (DataCommandExecutor) context.getSystemService("DataCmdExecutor");
		commands.onBusMsg(commands.bus, 2131558528, 0, 0, null);
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AddReverbPresetActivity.class.getName(), intent.getComponent().getClassName());

		final AddReverbPresetActivity activity = Robolectric.buildActivity(AddReverbPresetActivity.class, intent).setup().get();
		final EditText name = activity.findViewById(R.id.input_1);
		final TextView title = activity.findViewById(R.id.title);
		final android.view.View confirm = activity.findViewById(R.id.confirm);

		name.setText("  ");
		settle();
		assertFalse(confirm.isEnabled());
		assertEquals(activity.getString(R.string.preset_add_title), title.getText().toString());

		name.setText("Hall");
		settle();
		assertTrue(confirm.isEnabled());
		assertEquals(activity.getString(R.string.preset_update_title), title.getText().toString());
	}

	@Test
	public void aNewNameSavesThePlayersReverbSettings() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		startService();
		final DataCommandExecutor commands = (DataCommandExecutor) context.getSystemService("DataCmdExecutor");
		commands.onBusMsg(commands.bus, 2131558528, 0, 0, null);
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final AddReverbPresetActivity activity = Robolectric.buildActivity(AddReverbPresetActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.input_1)).setText("Night Room");
		settle();
		ScreenLayoutsTest.tap(activity.findViewById(R.id.confirm));

		final SQLiteDatabase db = ((DatabaseProvider) context.getSystemService("__DbAPI")).getWritableDatabase();
		String data = null;
		for (int i = 0; i < 50 && data == null; i++) {
			settle();
			try (android.database.Cursor c = db.rawQuery("SELECT _data FROM reverb_presets WHERE name = ?", new String[] {"Night Room"})) {
				if (c.moveToFirst()) data = c.getString(0);
			}
		}
		// The reverb's settings as the DSP state bus serves them
		assertEquals(activity.stateBus.getStateName(R.id.reverb_preset_unsaved_data), data);
		assertTrue(data.length() > 0);
	}
}
