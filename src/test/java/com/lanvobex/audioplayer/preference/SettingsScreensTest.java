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

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import unnamed.MessageBus;

/**
 * The settings screens as the program opens them: SettingsActivity with an "open_path" naming a screen's xml, which
 * SettingsFragment hands to the screen's helper.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Robolectric gives each test a new application and new preference files, while the process-wide preference
	 * files (PrefsRegistry, opened through the first application's PrefsFactory) would keep the first test's: a
	 * process has one application, so the next test starts them anew as a new process would.
	 */
	@After
	public void endTheProcessPreferences() {
		_u5c5.TypedPrefsManager.prefsFactory = null;
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(_u5c5.PrefsRegistry.instance, "files")).clear();
	}

	private static PreferenceFragment open(String screen) {
		return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("open_path", screen));
	}

	private static PreferenceFragment open(Intent intent) {
		final String screen = intent.getStringExtra("open_path");
		// The system hands a binding client the binder PlayerService answers; under Robolectric the test says so.
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent service = new Intent(app, com.lanvobex.audioplayer.player.PlayerService.class);
		app.getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE); // the router's statics, before the player thread's register reads them
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(com.lanvobex.audioplayer.player.PlayerService.class, service).create().get().onBind(service));
		final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		assertFalse(screen, controller.get().isFinishing());
		for (Fragment f : controller.get().getFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) return (PreferenceFragment) f;
		}
		throw new AssertionError("no SettingsFragment for " + screen);
	}

	private static List<String> keys(int xmlId) throws Exception {
		final List<String> keys = new ArrayList<>();
		try (XmlResourceParser p = RuntimeEnvironment.getApplication().getResources().getXml(xmlId)) {
			for (int t; (t = p.next()) != XmlPullParser.END_DOCUMENT; ) {
				final String key = t == XmlPullParser.START_TAG ? p.getAttributeValue("http://schemas.android.com/apk/res/android", "key") : null;
				if (key != null) keys.add(key);
			}
		}
		return keys;
	}

	/** The screens the settings list's headers open, then the ones SettingsActivity opens by itself */
	private static List<String> screens() throws Exception {
		final List<String> names = new ArrayList<>();
		try (XmlResourceParser p = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.pref_headers)) {
			for (int t; (t = p.next()) != XmlPullParser.END_DOCUMENT; ) {
				if (t == XmlPullParser.START_TAG && "extra".equals(p.getName())
						&& "target".equals(p.getAttributeValue("http://schemas.android.com/apk/res/android", "name"))) {
					names.add(p.getAttributeValue("http://schemas.android.com/apk/res/android", "value"));
				}
			}
		}
		names.add("singlepane");
		names.add("buy_methods");
		return names;
	}

	@Test
	public void eachScreenOpensWithItsPreferences() throws Exception {
		final List<String> names = screens();
		assertTrue(names.size() > 20);
		for (String name : names) {
			final PreferenceFragment fragment = open(name);
			assertNotNull(name, fragment.getPreferenceScreen());
			final int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "xml", "com.lanvobex.audioplayer");
			final List<String> keys = keys(id);
			int found = 0;
			for (String key : keys) if (fragment.findPreference(key) != null) found++;
			// A helper may take out a preference its state doesn't offer (the licence row while unpaid).
			assertTrue(name + " " + found + "/" + keys.size(), keys.isEmpty() || found > 0);
		}
	}

	@Test
	public void unpaidTheAboutScreenShowsNoLicenceRow() {
		final PreferenceFragment about = open("general");
		assertNotNull(about.findPreference("about_version"));
		assertNull(about.findPreference("license_verified_general"));
	}

	@Test
	public void unpaidTheBuyScreensLicenceRowShowsTheUnconfirmedTrial() {
		final PreferenceFragment buy = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("open", "buy"));
		final Preference status = buy.findPreference("license_status");
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		final String trial = RuntimeEnvironment.getApplication().getString(R.string.all_feat_avail_for_trial);
		assertTrue(String.valueOf(status.getSummary()), status.getSummary().toString().contains(trial));
		assertEquals(0, common.AppConfig.licenseStatus.value);
	}

	@Test
	public void unpaidTheBuyRowReachesTheStoreWhichSellsNothing() {
		final PreferenceFragment buy = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("open", "buy"));
		final Preference uber = buy.findPreference("buy_uber");
		final String store = RuntimeEnvironment.getApplication().getString(R.string.google_play);
		assertTrue(String.valueOf(uber.getSummary()), uber.isEnabled() && uber.getSummary().toString().contains(store));

		uber.getOnPreferenceClickListener().onPreferenceClick(uber);
		assertEquals(common.PlayIap.BILLING_UNAVAILABLE, common.PlayIap.instance.lastResponse);
		assertEquals(0, common.AppConfig.licenseStatus.value);
	}

	@Test
	public void unpaidTheRestoreRowAsksItsStoreWhichHoldsNoPurchase() {
		final android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
		store.packageName = "ru.vk.store";
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		final PreferenceFragment restore = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("open", "already_purchased"));
		final Preference row = restore.findPreference("restore_rustore");
		assertTrue(row.isEnabled());

		row.getOnPreferenceClickListener().onPreferenceClick(row);
		assertEquals(0, common.RustoreFeatureKeys.purchaseKey.lastFound);
		assertTrue(row.isEnabled());
		assertEquals(0, common.AppConfig.licenseStatus.value);
	}

	@Test
	public void aSettingChangedOnItsScreenIsReadByTheProgram() {
		final PreferenceFragment fade = open("fade");
		final Preference pref = fade.findPreference("fade_seek");
		pref.getSharedPreferences().edit().putBoolean("fade_seek", true).commit();
		assertTrue(TypedPrefs.fade_seek);
		pref.getSharedPreferences().edit().putBoolean("fade_seek", false).commit();
		assertFalse(TypedPrefs.fade_seek);
	}

	@Test
	public void restoreDefaultsAsksFirstThenDropsTheScreensValues() {
		final PreferenceFragment screen = open("res_7f060003");
		final SharedPreferences prefs = screen.getPreferenceManager().getSharedPreferences();
		prefs.edit().putString("restore_defaults", "changed").commit();

		final SettingsActivity activity = (SettingsActivity) screen.getActivity();
		screen.findPreference("restore_defaults").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("restore_defaults"));
		// Nothing is reset until the confirm dialog's positive button answers.
		assertEquals("changed", prefs.getString("restore_defaults", null));
		final Intent dialog = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull(dialog);

		MessageBus.MessageBusHelper.getBus(activity, R.id.bus_app).postNow(null, R.id.msg_dialog_activity_result,
				DialogInterface.BUTTON_POSITIVE, dialog.getIntExtra("EXTRA_SERIAL", 0), null);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(prefs.getString("restore_defaults", null));
		// The screen comes back as itself, not as another screen's rows (the tags screen's).
		assertNull(screen.findPreference("process_cues"));
	}

	/** A finger on the export row asks the question, its title, message and Export button in a column (target/export-question.png); Export, touched, starts the export */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theExportRowTellsWhereSettingsGoAndItsButtonStartsTheExport() throws Exception {
		final PreferenceFragment headers = open("singlepane");
		final SettingsActivity activity = (SettingsActivity) headers.getActivity();
		SettingsRowsTest.touch(headers, "settings_export");
		final Intent alert = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		final com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity dialog =
				Robolectric.buildActivity(com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity.class, alert).setup().get();
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.layOut(dialog);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.stacked(dialog, R.id.title, R.id.dlg_msg, R.id.dlg_close);
		com.lanvobex.audioplayer.StartTest.writeScreen(dialog, new java.io.File("target/export-question.png"));
		assertEquals("Export settings", ((android.widget.TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("Settings will be stored to: " + SettingsActivity.getSettingsFilePath(activity),
				((android.widget.TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString());
		final com.lanvobex.widget.FastButton export = dialog.findViewById(R.id.dlg_close);
		assertEquals("Export", export.getText().toString());
		assertTrue(export.getHeight() >= 48 * dialog.getResources().getDisplayMetrics().density - 1);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.tap(export);
		assertTrue(dialog.isFinishing());

		org.robolectric.Shadows.shadowOf(activity).receiveResult(alert, org.robolectric.Shadows.shadowOf(dialog).getResultCode(),
				org.robolectric.Shadows.shadowOf(dialog).getResultIntent());
		final List<String> started = new ArrayList<>();
		for (Intent i; (i = org.robolectric.Shadows.shadowOf(activity).getNextStartedService()) != null; ) started.add(i.getAction());
		assertTrue(started.toString(), started.contains("com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS"));
	}
}
