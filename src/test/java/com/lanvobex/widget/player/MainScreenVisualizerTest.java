package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.MessageBus;

/** The main screen's visualizer (the nav bar's Waterfall): its frames follow the screen. */
@RunWith(RobolectricTestRunner.class)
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
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_twopane_major", true).commit();
		// The nav bar's buttons are not clickable by touch (FastButton without android:clickable in the nav bar): clicked as
		// MainScreenTransportTest clicks them
		main.findViewById(R.id.navbutton_waterfall).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void theVisualizersFramesStartWhenItShowsAndStopAndStartWithTheScreen() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		int[] frames = {-1}; // the visualizer's last ask to the player for its frames' audio: 1 on, 0 off
		MessageBus.MessageBusHelper.getBus(main, R.id.bus_player).subscribe((bus, msg, arg1, arg2, obj) -> {
			if (msg == R.id.bus_state_enable) frames[0] = arg2;
		});
		showVisualizer(main);
		assertTrue(main.findViewById(R.id.vis_mode_visualizer_milk).isShown());
		assertEquals(1, frames[0]);
		mainScreen.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, frames[0]);
		mainScreen.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, frames[0]);
	}
}
