package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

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
 * The add-preset dialog that the data commands open for the equalizer: a new name saves the equalizer's current
 * bands as a preset, bound to the checked outputs.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEqPresetActivityTest extends PlayerServiceHarness {
	@Test
	public void aNewNameSavesTheCurrentBandsAsAPreset() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// The dialog reads the DSP state bus, which the player's pipeline registers
		startService();
		final DataCommandExecutor commands = (DataCommandExecutor) context.getSystemService("DataCmdExecutor");
		commands.onBusMsg(commands.bus, 2131558527, 0, 0, null);
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AddEqPresetActivity.class.getName(), intent.getComponent().getClassName());

		final AddEqPresetActivity activity = Robolectric.buildActivity(AddEqPresetActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.input_1)).setText("Evening Tide");
		settle();
		((CheckBox) activity.findViewById(R.id.bind_to_wired)).setChecked(true);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.confirm));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		final SQLiteDatabase db = ((DatabaseProvider) context.getSystemService("__DbAPI")).getWritableDatabase();
		String data = null;
		int wired = -1;
		for (int i = 0; i < 100 && data == null; i++) {
			settle();
			try (Cursor c = db.rawQuery("SELECT _data, bind_to_wired FROM eq_presets WHERE name=?", new String[] {"Evening Tide"})) {
				if (c.moveToFirst()) {
					data = c.getString(0);
					wired = c.getInt(1);
				}
			}
		}
		assertTrue(data, data != null && data.contains("preamp="));
		assertEquals(1, wired);
	}
}
