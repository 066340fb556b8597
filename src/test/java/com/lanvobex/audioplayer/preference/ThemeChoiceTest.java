package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A skin picked through the launcher's theme_pak/theme_id is the theme the next activity starts with. */
@RunWith(RobolectricTestRunner.class)
public class ThemeChoiceTest {
	@Test
	public void aPickedSkinIsTheNextActivitysTheme() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);

		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.putExtra("theme_pak", app.getPackageName()).putExtra("theme_id", R.style.Theme_el);
		final StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		Intent toMain = null;
		for (int i = 0; i < 100 && toMain == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			toMain = shadowOf(startup).getNextStartedActivity();
			if (toMain != null && !new ComponentName(app, MainActivity.class).equals(toMain.getComponent())) toMain = null;
		}
		assertNotNull(toMain);

		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		assertEquals(R.style.Theme_el, main.getThemeResId());
	}
}
