package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.TypedPrefsManager;

/** Settings are stored in the app's preferences file and read by the program from TypedPrefs' fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsStoreTest {
	private SharedPreferences prefs;
	private TypedPrefsManager manager;

	@Before
	public void setUp() {
		// The application marks TypedPrefs ready before it registers the class, as EqApplication does.
		TypedPrefs.InitGuard.markInitialized();
		final Context context = RuntimeEnvironment.getApplication();
		prefs = TypedPrefsManager.getPrefs(context);
		manager = new TypedPrefsManager(prefs);
		manager.register(TypedPrefs.class);
	}

	@Test
	public void aChangedSettingIsReadThroughTypedPrefsAndListenersHearIt() {
		final List<String> heard = new ArrayList<>();
		final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> heard.add(key);
		manager.addListener(listener);

		prefs.edit().putInt("settings_theme", 2).putBoolean("fade_seek", true).commit();

		assertEquals(2, TypedPrefs.settings_theme);
		assertEquals(true, TypedPrefs.fade_seek);
		assertEquals(2, heard.size());

		// A key that was removed reads back as the type's zero value, not the field's old value.
		prefs.edit().clear().commit();
		manager.loadAll();
		assertEquals(0, TypedPrefs.settings_theme);
		assertFalse(TypedPrefs.fade_seek);
		assertNull(TypedPrefs.lang);
	}

	@Test
	public void commitStoresTheFieldsUnderTheirNames() {
		manager.loadAll();
		TypedPrefs.crossfade_length_ms = 2500;
		TypedPrefs.lang = "de";
		TypedPrefs.vol_bt = 0.5f;

		manager.commit();

		final SharedPreferences stored = RuntimeEnvironment.getApplication()
				.getSharedPreferences(TypedPrefsManager.getPrefsName(RuntimeEnvironment.getApplication()), Context.MODE_PRIVATE);
		assertEquals(2500, stored.getInt("crossfade_length_ms", 0));
		assertEquals("de", stored.getString("lang", null));
		assertEquals(0.5f, stored.getFloat("vol_bt", 0), 0);
		// An unset string field is not written as a key.
		assertFalse(stored.contains("theme_pak"));
	}
}
