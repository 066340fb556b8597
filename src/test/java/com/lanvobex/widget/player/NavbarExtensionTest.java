package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.SceneFastLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.Scene;

/** The nav bar's extension switches its scene: shown collapsed beside the bar, a click on any of its buttons slides it out. */
@RunWith(RobolectricTestRunner.class)
public class NavbarExtensionTest {
	private static final int COLLAPSED = 2131558735;

	@Test
	public void aClickOnAChildSwitchesTheCollapsedExtensionBackToTheHiddenScene() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SceneFastLayout root = new SceneFastLayout(activity);
		NavbarExtension extension = new NavbarExtension(activity);
		FastButton button = new FastButton(activity, null);
		extension.addView(button);
		root.addView(extension);
		activity.setContentView(root);
		ShadowLooper.idleMainLooper();
		Scene scene = root.getScene();

		extension.transitionToScene(true, false, true);
		assertEquals(COLLAPSED, scene.getSceneMode());

		button.performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, scene.getSceneMode());
	}
}
