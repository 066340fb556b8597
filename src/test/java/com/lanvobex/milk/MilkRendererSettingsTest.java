package com.lanvobex.milk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A visualizer setting changed in the app's preferences reaches the renderer's flags, through the application's listener. */
@RunWith(RobolectricTestRunner.class)
public class MilkRendererSettingsTest {
	@Test
	public void theHdSettingSwitchesTheRenderersFlag() throws Exception {
		Field flags = MilkRenderer.class.getDeclaredField("globalFlags");
		flags.setAccessible(true);
		unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("milk_hd", true).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, flags.getInt(null) & 2);
		unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("milk_hd", false).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, flags.getInt(null) & 2);
	}
}
