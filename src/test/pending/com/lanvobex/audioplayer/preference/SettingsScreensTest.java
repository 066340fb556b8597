package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import unnamed.MessageBus;
import unnamed.TypedPrefsManager;

/**
 * The settings screens as the program opens them: SettingsActivity with an "open_path" naming a screen's xml, which
 * SettingsFragment hands to the screen's helper.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/** The screens SettingsHelperBase.create has a helper for */
	private static final int FIRST_SCREEN = 0x7f060000, LAST_SCREEN = 0x7f060025;

	private static PreferenceFragment open(String screen) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("open_path", screen);
		final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		assertFalse(screen, controller.get().isFinishing());
		for (Fragment f : controller.get().getFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) return (PreferenceFragment) f;
		}
		throw new AssertionError("no SettingsFragment for " + screen);
	}

	private static String firstKey(int xmlId) throws Exception {
		try (XmlResourceParser p = RuntimeEnvironment.getApplication().getResources().getXml(xmlId)) {
			for (int t; (t = p.next()) != XmlPullParser.END_DOCUMENT; ) {
				if (t == XmlPullParser.START_TAG) {
					final String key = p.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
					if (key != null) return key;
				}
			}
		}
		return null;
	}

	@Test
	public void eachScreenOpensWithItsPreferences() throws Exception {
		int opened = 0;
		for (int id = FIRST_SCREEN; id <= LAST_SCREEN; id++) {
			final String name;
			try {
				name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
			} catch (android.content.res.Resources.NotFoundException e) {
				continue; // no screen under this id
			}
			final PreferenceFragment fragment = open(name);
			assertNotNull(name, fragment.getPreferenceScreen());
			final String key = firstKey(id);
			if (key != null) assertNotNull(name + " " + key, fragment.findPreference(key));
			opened++;
		}
		assertTrue(opened > 20);
	}

	@Test
	public void aSettingChangedOnItsScreenIsReadByTheProgram() {
		final PreferenceFragment fade = open("res_7f06001a");
		final Preference pref = fade.findPreference("fade_seek");
		pref.getSharedPreferences().edit().putBoolean("fade_seek", true).commit();
		assertTrue(TypedPrefs.fade_seek);
		pref.getSharedPreferences().edit().putBoolean("fade_seek", false).commit();
		assertFalse(TypedPrefs.fade_seek);
	}

	@Test
	public void restoreDefaultsAsksFirstThenDropsTheScreensValues() {
		final PreferenceFragment screen = open("res_7f060003");
		final SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(TypedPrefsManager.getPrefsName(RuntimeEnvironment.getApplication()), 0);
		prefs.edit().putString("restore_defaults", "changed").commit();

		final SettingsActivity activity = (SettingsActivity) screen.getActivity();
		screen.findPreference("restore_defaults").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("restore_defaults"));
		// Nothing is reset until the confirm dialog's positive button answers.
		assertEquals("changed", prefs.getString("restore_defaults", null));
		final Intent dialog = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull(dialog);

		MessageBus.MessageBusHelper.getBus(activity, R.id.msg_bus_dialog).postNow(null, R.id.msg_dialog_activity_result,
				DialogInterface.BUTTON_POSITIVE, dialog.getIntExtra("EXTRA_SERIAL", 0), null);
		assertNull(prefs.getString("restore_defaults", null));
	}
}
