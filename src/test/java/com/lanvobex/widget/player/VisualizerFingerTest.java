package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.PowerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's visualizer used by a finger: its controls, shown by a tap, take the next taps. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class VisualizerFingerTest extends PlayerServiceHarness {

	/** A finger's tap at the view's middle, through the window, then 1 s of the screen */
	private static void tap(View view, boolean mustReach) {
		boolean[] reached = {false};
		if (mustReach) view.setOnTouchListener((v, e) -> {
			reached[0] |= e.getActionMasked() == MotionEvent.ACTION_DOWN;
			return false;
		});
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		if (mustReach) view.setOnTouchListener(null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		if (mustReach) assertTrue(view.getResources().getResourceEntryName(view.getId()) + " is not under the finger", reached[0]);
	}

	private static String shownRow(PowerList strip) {
		int[] at = new int[2], row = new int[2];
		strip.getLocationInWindow(at);
		int x = at[0] + strip.getWidth() / 2, y = at[1] + strip.getHeight() / 2;
		for (int i = 0; i < strip.getChildCount(); i++) {
			View child = strip.getChildAt(i);
			child.getLocationInWindow(row);
			View title = child.findViewById(R.id.res_7f0d001d);
			if (title instanceof FastTextView && child.isShown() && x >= row[0] && x < row[0] + child.getWidth() && y >= row[1] && y < row[1] + child.getHeight()) return String.valueOf(((FastTextView) title).getText());
		}
		return null;
	}

	@Test
	public void aTapShowsTheVisualizersControlsWhosePlayPauseAndFoldersThenAnswerAFinger() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		View vis = main.findViewById(R.id.vis_mode_visualizer_milk);
		tap(main.findViewById(R.id.navbutton_waterfall), true);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the controls hide
		tap(vis, false); // a tap shows them
		tap(main.findViewById(R.id.play_pause), true);
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() != 1);
		tap(main.findViewById(R.id.play_pause), true); // played again, the visualizer shows again
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertTrue(vis.isShown());
		tap(vis, false);
		tap(main.findViewById(R.id.navbutton_folders), true);
		com.lanvobex.audioplayer.list.ListWidget list = main.findViewById(R.id.bus_library);
		waitFor(() -> {
			MainScreenVisualizerTest.load();
			return unnamed.RestLibrary.get(main).folders.getContentUri().equals(list.getStateValue(R.id.uri));
		});
	}

	@Test
	public void theStripShowsThePresetSetFromOutsideAndItsOpenListLeavesPlayPauseToAFinger() throws Exception {
		startService();
		long[] ids = MainScreenVisualizerTest.presets("Red Sky", "Aurora", "Nebula", "Comet");
		command(200, new Intent().putExtra("id", ids[0]));
		MainActivity main = launchMain(libraryTrack());
		tap(main.findViewById(R.id.navbutton_waterfall), true);
		VisPanelFrame panel = main.findViewById(R.id.preset_panel);
		PowerList strip = panel.findViewById(R.id.power_list);
		command(200, new Intent().putExtra("id", ids[2])); // Nebula, as the API chooses it
		waitFor(() -> {
			MainScreenVisualizerTest.load();
			return "Nebula".equals(shownRow(strip));
		});
		tap(strip, false); // the list of all presets opens
		waitFor(() -> {
			MainScreenVisualizerTest.load();
			return panel.playState == 3;
		});
		tap(main.findViewById(R.id.play_pause), true);
		assertEquals(1, startedService(API_COMMAND).getIntExtra("cmd", 0));
	}

}
