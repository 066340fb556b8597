package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.EqSceneFingerTest;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * In landscape on a screen 300dp high, a track playing: the visualizer's seek bar takes a finger's drag, and each
 * entry of the nav bar's More panel a finger's tap.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h300dp-land")
public class LandscapeSeekAndMoreTest extends PlayerServiceHarness {

	/** The main screen while the library's 30 s track plays, the first start's help closed as a user does */
	private MainActivity main() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		EqSceneFingerTest.idle();
		return main;
	}

	@Test
	public void aDragOnTheSeekBarOverTheVisualizerSeeks() throws Exception {
		MainActivity main = main();
		EqSceneFingerTest.tap(main.findViewById(R.id.navbutton_waterfall));
		View bar = main.findViewById(R.id.player_seekbar);
		boolean[] reached = {false};
		bar.setOnTouchListener((v, e) -> {
			reached[0] |= e.getActionMasked() == MotionEvent.ACTION_DOWN;
			return false;
		});
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		float y = at[1] + bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View root = bar.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() / 4f, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() * 3 / 4f, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, at[0] + bar.getWidth() * 3 / 4f, y, 0));
		assertTrue("the seek bar is not under the finger", reached[0]);
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent seek; (seek = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (API_COMMAND.equals(seek.getAction())) command(seek); // the seeks where the finger went down and up
		}
		waitFor(() -> core.getForegroundHelper().getPosition(null) > 20000); // about 3/4 of the track
	}

	@Test
	public void eachEntryOfTheMorePanelTakesATap() throws Exception {
		MainActivity main = main();
		for (int entry : new int[] {R.id.list_search, R.id.more_settings, R.id.more_support, R.id.more_list_opts, R.id.more_eq}) {
			if (!main.findViewById(entry).isShown()) EqSceneFingerTest.tap(main.findViewById(R.id.navbutton_more));
			EqSceneFingerTest.tap(main.findViewById(entry)); // the entry is under the finger
		}
		Intent started;
		do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (started != null && (started.getComponent() == null || !started.getComponent().getClassName().endsWith("ListOptsActivity")));
		assertEquals(com.lanvobex.audioplayer.dialogs.ListOptsActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(main.findViewById(R.id.eq_knobs).isShown());
	}
}
