package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.audioplayer.rest.provider.EqContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import lib.DspiController;

/**
 * The EQ preset list, as the player screen opens it with the current preset: it shows the presets
 * of the library provider with the current one marked, and a chosen one is loaded into the running
 * player's equalizer; opened to save, its first row makes a new preset of the equalizer's settings
 * under the name the preset form returns; a rename keeps the preset's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EqPresetActivityTest extends PlayerServiceHarness {
	private long rock, jazz;

	private static long insert(String name, String data) {
		ContentValues v = new ContentValues();
		v.put("_data", data);
		v.put("name", name);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(EqContract.PRESETS_URI, v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	private EqPresetActivity open() {
		rock = insert("Rock", "preamp=3\n1 kHz=4");
		jazz = insert("Jazz", "preamp=-1");
		EqPresetActivity activity = Robolectric.buildActivity(EqPresetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EqPresetActivity.class).putExtra("current_id", jazz)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static int positionOf(ListAdapter adapter, long id) {
		for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItemId(i) == id) return i;
		throw new AssertionError("no row " + id);
	}

	@Test
	public void theListShowsTheStoredPresetsWithTheCurrentOneMarked() {
		EqPresetActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.list);
		int stored;
		try (Cursor c = activity.getContentResolver().query(EqContract.PRESETS_URI, new String[] {"eq_presets._id"}, null, null, null)) {
			stored = c.getCount();
		}
		ListAdapter adapter = list.getAdapter();
		assertEquals(stored, adapter.getCount());
		View jazzRow = adapter.getView(positionOf(adapter, jazz), null, list);
		assertEquals("Jazz", ((TextView) jazzRow.findViewById(R.id.text1)).getText().toString());
		assertTrue(jazzRow.isActivated());
		assertFalse(adapter.getView(positionOf(adapter, rock), null, list).isActivated());
	}

	@Test
	public void aChosenPresetIsLoadedIntoThePlayersEqualizer() {
		startService();
		DspiController dsp = core.getForegroundHelper().getDsp();
		EqPresetActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.list);
		int pos = positionOf(list.getAdapter(), rock);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, rock);
		ShadowLooper.idleMainLooper();
		assertEquals(rock, dsp.presetState.presetId);
		assertEquals(3f, dsp.preamp, 0f);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theSaveListStoresANewPresetWithTheEqualizersSettings() {
		startService();
		DspiController dsp = core.getForegroundHelper().getDsp();
		dsp.preamp = 2f;
		EqPresetActivity activity = Robolectric.buildActivity(EqPresetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EqPresetActivity.class).putExtra("save_mode", true)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		list.performItemClick(list.getChildCount() > 0 ? list.getChildAt(0) : null, 0, -1000);
		Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(EqPresetEditActivity.class.getName(), form.getComponent().getClassName());

		shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("name", "Mine").putExtra("bind_to_bt", true));
		try (Cursor c = activity.getContentResolver().query(EqContract.PRESETS_URI, new String[] {"eq_presets._data", "bind_to_bt"},
				"name=?", new String[] {"Mine"}, null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getString(0).startsWith("preamp=2.0\n"));
			assertEquals(1, c.getInt(1));
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRenamedPresetIsStoredAndTheListStaysOpen() {
		startService();
		EqPresetActivity activity = open();
		// The row's menu (0x7f0f0008, EqPresetListView's number for it), as a long press shows it
		ListView list = (ListView) activity.findViewById(R.id.list);
		int row = positionOf(list.getAdapter(), rock);
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, rock));
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.rename));
		Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(rock, form.getLongExtra("edit_id", 0));
		assertFalse(form.getBooleanExtra("just_assign", true));

		shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("name", "Hard rock").putExtra("edit_id", rock));
		try (Cursor c = activity.getContentResolver().query(EqContract.PRESETS_URI, new String[] {"eq_presets.name", "eq_presets._data"},
				"eq_presets._id=?", new String[] {Long.toString(rock)}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Hard rock", c.getString(0));
			assertEquals("preamp=3\n1 kHz=4", c.getString(1));
		}
		assertFalse(activity.isFinishing());
	}
}
