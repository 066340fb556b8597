package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.reverb.ReverbPluginService;
import com.lanvobex.widget.app.AlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.BufferSink;
import unnamed.RestLibrary;

/**
 * The reverb preset list shows the library provider's reverb presets, and a chosen one is loaded
 * into the running player's reverb; its save action stores the reverb's settings under the name
 * the name form returns, and a row's delete menu asks about that preset; opened to save, a chosen row asks
 * to be overwritten.
 */
@RunWith(RobolectricTestRunner.class)
public class ReverbPresetActivityTest extends PlayerServiceHarness {

	private static ReverbPresetActivity open() {
		ReverbPresetActivity activity = Robolectric.buildActivity(ReverbPresetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReverbPresetActivity.class)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Uri presets() {
		return RestLibrary.get(RuntimeEnvironment.getApplication()).reverbPresetProvider.getContentUri();
	}

	@Test
	public void theListShowsThePresetsAndAChoiceLoadsItIntoThePlayersReverb() {
		startService();
		ReverbPresetActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		ListAdapter adapter = list.getAdapter();
		long id;
		String name;
		try (Cursor c = activity.getContentResolver().query(presets(), new String[] {"reverb_presets._id", "reverb_presets.name"}, null, null, null)) {
			assertEquals(c.getCount(), adapter.getCount());
			c.moveToLast();
			id = c.getLong(0);
			name = c.getString(1);
		}
		int pos = adapter.getCount() - 1;
		View row = adapter.getView(pos, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.text1)).getText().toString());

		list.performItemClick(row, pos, adapter.getItemId(pos));
		ShadowLooper.idleMainLooper();
		ReverbPluginService reverb = (ReverbPluginService) ((NativePluginManager) activity.getApplication()
				.getSystemService("__NativePluginManager")).getService("com.lanvobex.audioplayer/plugin.reverb");
		assertEquals(id, reverb.getCurrentPreset().presetId);
	}

	@Test
	public void aParamChangedAfterAPresetIsNotRestoredAsThatPreset() {
		startService();
		NativePluginManager pm = (NativePluginManager) RuntimeEnvironment.getApplication().getSystemService("__NativePluginManager");
		ReverbPluginService reverb = (ReverbPluginService) pm.getService("com.lanvobex.audioplayer/plugin.reverb");
		BufferSink bs = core.getForegroundHelper().getReadyPipeline();
		reverb.applyPreset(bs, false, "Hall", 5, "1=0.5;", true);
		reverb.save(true);
		// the changed param detaches the preset, so the next start restores none
		reverb.setParam(bs, 1, 0.25f);
		reverb.save(false);
		assertNull(new ReverbPluginService(RuntimeEnvironment.getApplication(),
				pm.getNativePluginByName("com.lanvobex.audioplayer/plugin.reverb")).getCurrentPreset());
	}

	@Test
	public void saveStoresTheReverbSettingsUnderTheReturnedName() {
		ReverbPresetActivity activity = open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_preset));
		Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ReverbPresetEditActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(presets(), form.getData());
		assertEquals(activity.getString(R.string.my_preset), form.getStringExtra("name"));

		shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("name", " Hall "));
		try (Cursor c = activity.getContentResolver().query(presets(), new String[] {"reverb_presets._data"},
				"reverb_presets.name=?", new String[] {"Hall"}, null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getString(0).startsWith("1="));
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void savingUnderAnExistingNameInAnotherCaseOverwritesThatPreset() {
		ReverbPresetActivity activity = open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_preset));
		Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
		String name;
		int count;
		try (Cursor c = activity.getContentResolver().query(presets(), new String[] {"reverb_presets.name"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			name = c.getString(0);
			count = c.getCount();
		}
		shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("name", name.toUpperCase()));
		try (Cursor c = activity.getContentResolver().query(presets(), new String[] {"reverb_presets._id"}, null, null, null)) {
			assertEquals(count, c.getCount());
		}
	}

	@Test
	public void aRowsDeleteMenuAsksAboutThatPreset() {
		ReverbPresetActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		ListAdapter adapter = list.getAdapter();
		String name = ((Cursor) adapter.getItem(0)).getString(1);
		list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(0, null, list), 0, adapter.getItemId(0));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_preset));
		// the question is the app's alert dialog activity
		Intent question = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), question.getComponent().getClassName());
		assertTrue(String.valueOf(question.getCharSequenceExtra("EXTRA_MESSAGE")).contains(name));
	}

	@Test
	public void openedToSaveAChosenRowAsksToOverwriteIt() {
		ReverbPresetActivity activity = Robolectric.buildActivity(ReverbPresetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReverbPresetActivity.class).putExtra("save_mode", true)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		ListAdapter adapter = list.getAdapter();
		String name = ((Cursor) adapter.getItem(0)).getString(1);
		list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
		// the question is the app's alert dialog activity, naming the row; the row is not played
		Intent question = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), question.getComponent().getClassName());
		assertTrue(String.valueOf(question.getCharSequenceExtra("EXTRA_MESSAGE")).contains(name));
	}
}
