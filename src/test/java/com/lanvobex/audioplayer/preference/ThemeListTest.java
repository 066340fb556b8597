package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import com.lanvobex.audioplayer.preference.FixedTwoStatePreference;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Theme page: its rows are the app's skins, the one in use checked; a tapped one is the main screen's theme. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ThemeListTest {
	@After
	public void endTheProcessPreferences() {
		new SettingsRowsTest().endTheProcessPreferences();
	}

	@Test
	public void aSkinTappedOnTheThemePageIsTheMainScreensTheme() {
		final PreferenceFragment page = SettingsRowsTest.openPage("ui_theme");
		final PreferenceGroup list = (PreferenceGroup) page.findPreference("theme_list");
		final List<String> names = new ArrayList<>();
		String checked = null;
		for (int i = 0; i < list.getPreferenceCount(); i++) {
			final FixedTwoStatePreference row = (FixedTwoStatePreference) list.getPreference(i);
			row.setKey("skin" + i);
			names.add(String.valueOf(row.getTitle()));
			if (row.isChecked()) checked = String.valueOf(row.getTitle());
		}
		assertEquals("[Black, White, Default, El, El 2, Inspired, Material, Second]", names.toString());
		// A fresh install shows the app's default skin.
		assertEquals("Black", checked);

		SettingsRowsTest.tap(page, "skin3");
		assertTrue(((FixedTwoStatePreference) list.getPreference(3)).isChecked());
		assertTrue(!((FixedTwoStatePreference) list.getPreference(0)).isChecked());

		final android.app.Application app = RuntimeEnvironment.getApplication();
		org.robolectric.Shadows.shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending();
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		assertEquals(R.style.Theme_el, main.getThemeResId());
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		final android.graphics.Bitmap picture = SettingsJobsTest.draw(main, "skin-el.png");
		// The skin's own colours, not the default skin's
		assertEquals(Integer.toHexString(picture.getPixel(4, picture.getHeight() / 2)), 0xFF1A2A44, picture.getPixel(4, picture.getHeight() / 2));
	}
}
