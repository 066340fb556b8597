package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The add-on offer: showFirstRunDialog opens it once while the flag is set and records "app2sd_shown"; OK opens the
 * add-on's store page and closes, Cancel just closes; with the add-on installed it is only recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class App2SdActivityTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private App2SdActivity offer() {
		Application.showApp2SdDialog = true;
		App2SdActivity.showFirstRunDialog(app, prefs);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(App2SdActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(App2SdActivity.class, intent).setup().get();
	}

	@Test
	public void offeredOnceAndOkOpensTheStorePage() {
		App2SdActivity activity = offer();
		assertTrue(prefs.getBoolean("app2sd_shown", false));
		App2SdActivity.showFirstRunDialog(app, prefs);
		assertNull(shadowOf(app).getNextStartedActivity());

		Finger.tap(activity.findViewById(R.id.ok));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.lanvobex.audioplayer.widgetpack1", store.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelJustCloses() {
		App2SdActivity activity = offer();
		Finger.tap(activity.findViewById(R.id.cancel));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notOfferedWhenTheAddOnIsInstalled() {
		PackageInfo addOn = new PackageInfo();
		addOn.packageName = "com.lanvobex.audioplayer.widgetpack1";
		shadowOf(app.getPackageManager()).installPackage(addOn);
		Application.showApp2SdDialog = true;
		App2SdActivity.showFirstRunDialog(app, prefs);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(prefs.getBoolean("app2sd_shown", false));
		assertFalse(Application.showApp2SdDialog);
	}
}
