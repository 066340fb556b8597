package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import _u5c5.WeakAppHolder;
import support.BackgroundHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppSettingsTest {
	@Test
	public void settingsAreSavedToTheirFilesAndTheLicenceStartsUnconfirmed() {
		final Context app = RuntimeEnvironment.getApplication();
		WeakAppHolder.appRef = new WeakReference<>(app);

		// A fresh install is a trial: no licence result, no edition
		assertTrue(AppConfig.licenseStatus.value < 229);
		assertEquals(0, AppConfig.getEditionLevel());

		AppPrefKeys.lastSdkInt.set(33);
		AppPrefKeys.headsetMicPref.setEnabled(true);
		assertTrue(AppPrefKeys.store.save(true));
		assertEquals(33, app.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("last_sdk_int", 0));
		assertTrue(app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("headset_mic", false));

		// An option changed while the app is in front is written when it goes to the background
		FeatureFlags.queueInsertPos.set(2);
		BackgroundHelper.onAppBackground(app, true);
		assertEquals(2, app.getSharedPreferences("features", Context.MODE_PRIVATE).getInt("queue_insert_pos", 0));
	}

	@Test
	public void nativeStateCountsAsLoadedOnlyOnceLoaded() {
		final File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Nothing bundled in the files dir: the caller falls back to loading by name
		assertFalse(AppState.loadBundledLibs(RuntimeEnvironment.getApplication(), dir));
		AppState.state = 1;
		assertFalse(AppState.isLoaded());
		assertFalse(AppState.isActive());
		AppState.state = 2;
		assertTrue(AppState.isLoaded());
		assertTrue(AppState.libsLoaded());
		AppState.state = 0;
	}
}
