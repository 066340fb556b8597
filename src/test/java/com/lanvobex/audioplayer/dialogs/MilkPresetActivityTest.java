package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.app.AlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MilkRestUris;
import unnamed.PresetScanner;
import unnamed.SortSettings;

/**
 * The visualizer preset list shows the milk presets of the milk provider, with their authors, and
 * a chosen one goes to the running player's visualizer; a row's rate question stores the rating set in it.
 */
@RunWith(RobolectricTestRunner.class)
public class MilkPresetActivityTest extends PlayerServiceHarness {

	private static long insert(SQLiteDatabase db, String table, ContentValues cv) {
		return db.insert(table, null, cv);
	}

	private long redSky;

	private MilkPresetActivity open() {
		Application app = RuntimeEnvironment.getApplication();
		SortSettings.Counter.value = 1; // by name
		SQLiteDatabase db = new PresetScanner(app).getDatabase();
		ContentValues c = new ContentValues();
		c.put("uri", "dir:///presets/");
		c.put("name", "<default dir>");
		c.put("type", 20);
		long dir = insert(db, "milk_preset_containers", c);
		String[][] presets = {{"Red Sky", "Boris"}, {"Aurora", "Carl"}};
		for (String[] p : presets) {
			ContentValues v = new ContentValues();
			v.put("parent_id", dir);
			v.put("name", p[0]);
			v.put("author", p[1]);
			v.put("fragment", p[0] + ".milk");
			long id = insert(db, "milk_presets", v);
			if (p[0].equals("Red Sky")) redSky = id;
		}

		MilkPresetActivity activity = Robolectric.buildActivity(MilkPresetActivity.class,
				new Intent(app, MilkPresetActivity.class)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void theListShowsTheMilkPresets() {
		MilkPresetActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Aurora", ((TextView) first.findViewById(R.id.header)).getText().toString());
		assertEquals("Carl", ((TextView) first.findViewById(R.id.sub_header)).getText().toString());
	}

	@Test
	public void aChosenPresetGoesToThePlayersVisualizerAndTheMainScreensRenderer() throws Exception {
		startService();
		com.lanvobex.milk.MilkSurfaceView vis = launchMain(libraryTrack()).findViewById(R.id.vis_mode_visualizer_milk);
		MilkPresetActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getChildAt(1 - list.getFirstVisiblePosition()));
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS); // the list clicks the row once it has shown it pressed
		assertEquals(redSky, core.getMilkHelper().nowPlaying.currentId);
		assertEquals("dir:///presets/#Red%20Sky", vis.getPresetUri());
	}

	@Test
	public void theRateQuestionStoresTheRatingSetInItOnOk() {
		MilkPresetActivity activity = open();
		activity.onMenuItemClick(new RoboMenuItem(R.id.rate_item), 1, redSky);
		Intent question = Shadows.shadowOf(activity).getNextStartedActivity();
		AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, question).setup().get();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
		ScreenLayoutsTest.tap(dialog.findViewById(R.id.button1));
		ShadowLooper.idleMainLooper();
		try (Cursor c = activity.getContentResolver().query(MilkRestUris.presets.contentUri, new String[] {"milk_presets.rating"},
				"milk_presets._id=?", new String[] {Long.toString(redSky)}, null)) {
			c.moveToFirst();
			assertEquals(4, c.getInt(0));
		}
	}

	/** Opens the list and picks the options menu item of the given number, as the activity numbers it */
	private MilkPresetActivity chooseOption(int itemId) {
		MilkPresetActivity activity = open();
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
		return activity;
	}

	/** The list's options menu offers a rescan (0x7f0f040c, as the activity numbers it), which starts the preset scanner */
	@Test
	public void theRescanOptionStartsThePresetScanner() {
		MilkPresetActivity activity = chooseOption(2131690508);
		Intent scan;
		do scan = org.robolectric.Shadows.shadowOf(activity).getNextStartedService();
		while (scan != null && !com.lanvobex.milk.scanner.MilkScanService.class.getName().equals(scan.getComponent().getClassName()));
		assertEquals("manual menu", scan.getStringExtra("cause"));
	}

	/** The sort option (0x7f0f040b) asks for an order among the choices it reads (0x7f0f004f); the one chosen re-orders the list and is kept */
	@Test
	public void aChosenSortOrderReordersTheList() {
		MilkPresetActivity activity = chooseOption(2131690507);
		AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(dialog.multiChoiceView.getChildAt(2 - dialog.multiChoiceView.getFirstVisiblePosition())); // by author
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(2, SortSettings.Counter.value);
		assertEquals(2, unnamed.TypedPrefsManager.getPrefs(activity).getInt("value", -1)); // kept for the next start
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals("Boris", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sub_header)).getText().toString());
	}
}
