package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.RuntimeEnvironment;

/** With the visualizer's controls faded, its preset panel and the list fade to their settings rows' alphas. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class VisualizerPanelFadeTest extends PlayerServiceHarness {

	/** The alpha the user sees the view at: its own and its parents' up to the window */
	private static float shownAlpha(View v) {
		float alpha = 1f;
		for (Object p = v; p instanceof View; p = ((View) p).getParent()) alpha *= ((View) p).getAlpha();
		return alpha;
	}

	private static void assertShownAt(float alpha, View... views) {
		for (View v : views) {
			assertTrue(v + " shown", v.isShown());
			assertEquals(v + " alpha", alpha, shownAlpha(v), 0.01f);
		}
	}

	@Test
	public void thePanelAndTheListFadeToTheirRowsWithTheControls() throws Exception {
		startService();
		// The rows at 20, as they store it: the panel's as a percentage, the list's divided by its multiplier (vis.xml)
		unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("vis_panel_faded_alpha", 20).putFloat("vis_list_faded_alpha", 0.2f).commit();
		MainActivity main = launchMain(libraryTrack());
		View panel = main.findViewById(R.id.preset_panel), list = main.findViewById(R.id.bus_library);
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_waterfall));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the controls' time runs out
		assertShownAt(0.2f, panel, list);
		MainScreenJobsTest.draw(main, new java.io.File("target/vis-panel-faded.png"));
		MainScreenJobsTest.tap(main.findViewById(R.id.vis_mode_visualizer_milk)); // a tap shows the controls, and the panel and list with them
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertShownAt(1f, panel, list);
	}
}
