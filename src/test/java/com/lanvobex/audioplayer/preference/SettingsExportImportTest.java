package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.lanvobex.audioplayer.R;

import unnamed.TypedPrefsManager;

/**
 * Settings export and import as SettingsActivity starts them: HelperService writes the app's and the equalizer's
 * preferences to the settings file and reads them back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExportImportTest {
	@After
	public void endTheProcessPreferences() {
		new SettingsRowsTest().endTheProcessPreferences();
	}

	private static void run(String action) {
		Robolectric.buildIntentService(HelperService.class, new Intent(action)).create().handleIntent();
	}

	@Test
	public void exportedSettingsComeBackOnImport() {
		final Application app = RuntimeEnvironment.getApplication();
		final SharedPreferences prefs = TypedPrefsManager.getPrefs(app);
		final SharedPreferences eq = app.getSharedPreferences("eq", 0);
		prefs.edit().putString("lang", "de").putInt("settings_theme", 2).putBoolean("fade_seek", true).putLong("sleep_at", 42L).commit();
		eq.edit().putFloat("preamp", 0.5f).commit();

		// No settings file yet: the import changes nothing.
		final File file = new File(SettingsActivity.getSettingsFilePath(app));
		assertFalse(file.exists());
		run("com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS");
		assertEquals("de", prefs.getString("lang", null));

		run("com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS");
		assertTrue(file.length() > 0);

		prefs.edit().putString("lang", "fr").remove("settings_theme").putBoolean("fade_seek", false).commit();
		eq.edit().clear().commit();

		run("com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS");
		assertEquals("de", prefs.getString("lang", null));
		assertEquals(2, prefs.getInt("settings_theme", 0));
		assertTrue(prefs.getBoolean("fade_seek", false));
		assertEquals(42L, prefs.getLong("sleep_at", 0));
		assertEquals(0.5f, eq.getFloat("preamp", 0), 0);
	}

	@Test
	public void anImportAfterAFailedOneReportsItsOwnSuccess() {
		final Application app = RuntimeEnvironment.getApplication();
		final HelperService service = Robolectric.buildIntentService(HelperService.class).create().get();
		service.onHandleIntent(new Intent("com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS")); // no file yet: fails
		run("com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS");

		service.onHandleIntent(new Intent("com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS"));
		shadowOf(Looper.getMainLooper()).idle();
		final String name = new File(SettingsActivity.getSettingsFilePath(app)).getName();
		assertEquals(app.getString(R.string.settings_import_ok, name) + "\n" + app.getString(R.string.exiting_message), ShadowToast.getTextOfLatestToast());
	}
}
