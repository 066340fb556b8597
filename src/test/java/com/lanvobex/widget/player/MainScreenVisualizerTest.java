package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.PowerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MessageBus;
import unnamed.PresetScanner;

/**
 * The main screen's visualizer (the nav bar's Waterfall): its frames follow the screen; its preset panel lists the presets
 * and a tapped one becomes its preset.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenVisualizerTest extends PlayerServiceHarness {

	/** A finger tap on the view's middle, through the window */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Shows the main screen's visualizer by the nav bar's Waterfall */
	private static void showVisualizer(MainActivity main) {
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_waterfall));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** The view and its ancestors up to the window are opaque and at full size: the screen draws it */
	private static void assertDrawn(View view) {
		assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			assertEquals(v + " alpha", 1f, v.getAlpha(), 0.01f);
			assertEquals(v + " scale", 1f, v.getScaleX(), 0.01f);
		}
	}

	@Test
	public void theVisualizersFramesStartWhenItShowsAndStopAndStartWithTheScreen() throws Exception {
		startService();
		int[] frames = {-1}; // the visualizer's last ask to the player for its frames' audio: 1 on, 0 off
		MessageBus.MessageBusHelper.getBus(RuntimeEnvironment.getApplication(), R.id.bus_player).subscribe((bus, msg, arg1, arg2, obj) -> {
			if (msg == R.id.bus_state_enable) frames[0] = arg2;
		});
		MainActivity main = launchMain(libraryTrack());
		showVisualizer(main);
		assertDrawn(main.findViewById(R.id.vis_mode_visualizer_milk));
		assertEquals(1, frames[0]);
		mainScreen.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, frames[0]);
		mainScreen.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, frames[0]);
	}

	/** The milk provider's presets in the presets folder; their ids */
	static long[] presets(String... names) {
		SQLiteDatabase db = new PresetScanner(RuntimeEnvironment.getApplication()).getDatabase();
		ContentValues dir = new ContentValues();
		dir.put("uri", "dir:///presets/");
		dir.put("name", "<default dir>");
		dir.put("type", 20);
		long parent = db.insert("milk_preset_containers", null, dir);
		long[] ids = new long[names.length];
		for (int i = 0; i < names.length; i++) {
			ContentValues v = new ContentValues();
			v.put("parent_id", parent);
			v.put("name", names[i]);
			v.put("fragment", names[i] + ".milk");
			ids[i] = db.insert("milk_presets", null, v);
		}
		return ids;
	}

	/** Runs the lists' loads and the screen's next 100 ms */
	static void load() {
		shadowOf(((unnamed.ExecutorProvider) RuntimeEnvironment.getApplication().getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** The row of the panel's list whose title is title, once the list shows it */
	private View row(PowerList list, String title) {
		View[] found = {null};
		waitFor(() -> {
			load();
			for (int i = 0; i < list.getChildCount(); i++) {
				View title1 = list.getChildAt(i).findViewById(R.id.res_7f0d001d);
				if (title1 instanceof FastTextView && title.equals(String.valueOf(((FastTextView) title1).getText()))) found[0] = list.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void thePresetPanelListsThePresetsAndATappedOneBecomesTheVisualizersPreset() throws Exception {
		startService();
		long[] ids = presets("Red Sky", "Aurora");
		command(200, new Intent().putExtra("id", ids[1])); // Aurora, as the API chooses it: the strip and the opened list show it first
		MainActivity main = launchMain(libraryTrack());
		showVisualizer(main);
		VisPanelFrame panel = main.findViewById(R.id.preset_panel);
		PowerList list = panel.findViewById(R.id.power_list);
		row(list, "Aurora"); // the strip shows the list's presets, one at a time
		assertDrawn(list);
		tap(list); // a tap on the strip opens the list of all presets
		waitFor(() -> {
			load();
			return panel.playState == 3;
		});
		assertDrawn(row(list, "Red Sky"));
		MainScreenJobsTest.draw(main, new java.io.File("target/main-vis-presets.png"));
		tap(row(list, "Red Sky"));
		waitFor(() -> core.getMilkHelper().nowPlaying.currentId == ids[0]);
		assertEquals("dir:///presets/#Red%20Sky", ((com.lanvobex.milk.MilkSurfaceView) main.findViewById(R.id.vis_mode_visualizer_milk)).getPresetUri());
	}

	@Test
	public void aPresetTheApiChoosesByItsFileNameBecomesTheVisualizersPreset() throws Exception {
		startService();
		long[] ids = presets("Red Sky", "Aurora");
		com.lanvobex.milk.MilkSurfaceView vis = launchMain(libraryTrack()).findViewById(R.id.vis_mode_visualizer_milk);
		command(200, new Intent().putExtra("name", "Aurora.milk"));
		waitFor(() -> core.getMilkHelper().nowPlaying.currentId == ids[1]);
		assertEquals("dir:///presets/#Aurora", vis.getPresetUri());
		java.io.File folder = PresetScanner.getPresetsDir(vis.getContext());
		ContentValues dir = new ContentValues(); // the presets folder's row, as the scanner names it
		dir.put("uri", "dir://" + folder.getPath() + "/");
		new PresetScanner(vis.getContext()).getDatabase().insert("milk_preset_containers", null, dir);
		command(200, new Intent().putExtra("name", "Comet").putExtra("data", "[preset00]\n")); // a new preset, its file sent along
		waitFor(() -> core.getMilkHelper().nowPlaying.currentId == core.getMilkHelper().nowPlaying.findPresetId("Comet.milk"));
		assertEquals("[preset00]\n", new String(java.nio.file.Files.readAllBytes(new java.io.File(folder, "Comet.milk").toPath())));
	}
}
