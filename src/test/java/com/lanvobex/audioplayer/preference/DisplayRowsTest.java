package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.lanvobex.audioplayer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Display page's screen rows act on the next main screen. A class of its own: the screen flags are read once a
 * process, from the first application's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayRowsTest {
	@Test
	public void keepScreenOnHideStatusBarAndOrientationFlagANewMainScreen() {
		final PreferenceFragment display = SettingsJobsTest.open(SettingsJobsTest.settingsFromTheMainScreen(), "Display");
		SettingsRowsTest.tap(display, "keep_screen_on");
		SettingsRowsTest.tap(display, "hide_status_bar");
		SettingsRowsTest.tap(display, "orientation");
		SettingsRowsTest.choose(display, 2);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		final int flags = main.getWindow().getAttributes().flags;
		assertTrue(Integer.toHexString(flags), (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(Integer.toHexString(flags), (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
	}
}
