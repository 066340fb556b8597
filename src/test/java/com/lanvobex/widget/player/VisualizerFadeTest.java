package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visualizer's controls fade to their faded alpha when their time runs out, and a tap shows them again. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class VisualizerFadeTest extends PlayerServiceHarness {

	private static void assertControlsAlpha(MainActivity main, float alpha) {
		for (View v : new View[] {main.findViewById(R.id.title), main.findViewById(R.id.play_pause), main.findViewById(R.id.sleep_timer), main.findViewById(R.id.transport), (View) main.findViewById(R.id.navbar).getParent()}) {
			assertEquals(v + " alpha", alpha, v.getAlpha(), 0.01f);
			assertEquals(v + " shown", true, v.isShown());
		}
	}

	@Test
	public void theVisualizersControlsFadeWhenTheirTimeRunsOutAndATapShowsThem() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		View vis = main.findViewById(R.id.vis_mode_visualizer_milk);
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_waterfall));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the controls' time runs out
		MainScreenJobsTest.tap(vis);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertControlsAlpha(main, 1f);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertControlsAlpha(main, UITypedPrefs.vis_controls_faded_alpha / 100f); // a percentage, vis.xml's default
		MainScreenJobsTest.draw(main, new java.io.File("target/vis-faded.png"));
		MainScreenJobsTest.tap(vis);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertControlsAlpha(main, 1f);
	}
}
