package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.AlertDialogActivity;
import com.lanvobex.widget.MsgBusHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings rows that store a value, reached as the program reaches a page: the app's cmd_app_open_settings
 * with the page's open_path, then a tap on the row and, for a list, on a choice of its question.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {
	/** A process has one application: the process-wide preference files start anew with the next test's. */
	@After
	public void endTheProcessPreferences() {
		_u5c5.TypedPrefsManager.prefsFactory = null;
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(_u5c5.PrefsRegistry.instance, "files")).clear();
	}

	/** The page that cmd_app_open_settings opens, as the system starts the activity it asks for. */
	public static PreferenceFragment openPage(String path) {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent service = new Intent(app, com.lanvobex.audioplayer.player.PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(com.lanvobex.audioplayer.player.PlayerService.class, service).create().get().onBind(service));
		final Bundle args = new Bundle();
		args.putString("open_path", path);
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_app_cmd).post(R.id.cmd_app_open_settings, 0, 0, args);
		shadowOf(Looper.getMainLooper()).idle();
		final Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : settings.getFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) return (PreferenceFragment) f;
		}
		throw new AssertionError(path);
	}

	/** Taps the page's row of {@code key}, as a finger on the settings list does. */
	static void tap(PreferenceFragment page, String key) {
		final ListView list = page.getView().findViewById(android.R.id.list);
		final Preference pref = page.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** A finger's tap on the page's row of {@code key}: down and up on the window at the shown row's middle */
	public static void touch(PreferenceFragment page, String key) {
		final ListView list = page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == page.findPreference(key)) list.setSelection(i); // scrolled to, as a finger would
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == page.findPreference(key)) {
				com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getChildAt(i));
				// the list clicks the row once it has shown it pressed
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration()));
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** Picks the choice at {@code position} in the question the page's list row asked. */
	static void choose(PreferenceFragment page, int position) {
		final Intent question = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), question.getComponent().getClassName());
		final AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, question).setup().get();
		final ListView choices = find(dialog.getWindow().getDecorView(), ListView.class);
		shadowOf(choices).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void aSwitchRowTappedStoresItsValueWhereThePlayerReadsIt() {
		final PreferenceFragment fades = openPage("fade");
		assertTrue(!TypedPrefs.fade_seek);
		tap(fades, "fade_seek");
		assertTrue(TypedPrefs.fade_seek);
		assertTrue(fades.getPreferenceManager().getSharedPreferences().getBoolean("fade_seek", false));
	}

	/** The visualizer page's preset sources: with no preset app installed the third-party group says so; a source switched off erases its presets, on again scans them */
	@Test
	public void aPresetSourceSwitchedOffErasesItsPresetsAndOnScansThem() {
		final PreferenceFragment vis = openPage("vis");
		final android.preference.PreferenceGroup thirdParty = (android.preference.PreferenceGroup) vis.findPreference("list_3rdparty");
		assertEquals(2, thirdParty.getPreferenceCount()); // the presets folder's switch, then the text
		assertEquals(vis.getString(2131231698), thirdParty.getPreference(1).getSummary());
		final android.app.Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null) ;
		tap(vis, "builtin:");
		final Intent erase = shadowOf(app).getNextStartedService();
		assertEquals("builtin:", erase.getStringExtra("container"));
		assertTrue(erase.getBooleanExtra("erase", false));
		tap(vis, "builtin:");
		assertTrue(!shadowOf(app).getNextStartedService().getBooleanExtra("erase", false));
	}

	@Test
	public void aChosenSettingsThemeIsStoredAndTheScreenComesBackInIt() {
		final PreferenceFragment display = openPage("ui");
		tap(display, "settings_theme");
		choose(display, 1);

		assertEquals(1, TypedPrefs.settings_theme);
		assertEquals(R.style.AppTheme_Settings_Light, SettingsActivity.getSettingsThemeResId());
		// Its helper's listener restarts the screen in the new theme.
		assertTrue(display.getActivity().isFinishing());
		final Intent again = shadowOf(display.getActivity()).getNextStartedActivity();
		assertNotNull(again);
		assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
	}

	/** A language chosen on the Display page is the app's; System, chosen after it on the restarted screen, is the system's again. */
	@Test
	public void aChosenLanguageIsTheAppsAndSystemChosenAfterItBringsTheSystemsBack() {
		final android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		final java.util.Locale system = res.getConfiguration().getLocales().get(0);
		PreferenceFragment display = openPage("ui");
		tap(display, "lang");
		choose(display, 2);
		assertEquals("de", res.getConfiguration().getLocales().get(0).getLanguage());

		display = SettingsJobsTest.page(SettingsJobsTest.next(SettingsActivity.class));
		tap(display, "lang");
		choose(display, 0);
		assertEquals(system, res.getConfiguration().getLocales().get(0));
		assertEquals(system, java.util.Locale.getDefault());
	}

	@Test
	public void volumeLevelsOfferTheirChoicesAndTheChosenOneSetsThePlayersSteps() {
		final PreferenceFragment equalizer = openPage("audio_equ");
		tap(equalizer, "volume_levels");
		choose(equalizer, 2);
		// A level count other than the platform's is confirmed first.
		final Intent confirm = shadowOf(equalizer.getActivity()).getNextStartedActivity();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(Robolectric.buildActivity(AlertDialogActivity.class, confirm).setup().get().findViewById(R.id.positive_button));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(31, TypedPrefs.volume_levels);
		assertTrue(String.valueOf(equalizer.findPreference("volume_levels").getSummary()),
				equalizer.findPreference("volume_levels").getSummary().toString().contains("31"));
	}
	@Test
	public void theReplayGainPageShowsItsTitleAndItsSeekBarRowsSpanTheRowUnderTheirTitles() {
		final PreferenceFragment rg = openPage("rg");
		final SettingsActivity activity = (SettingsActivity) rg.getActivity();
		assertEquals(activity.getString(R.string.pref_screen_rg), String.valueOf(activity.getActionBar() != null
				? activity.getActionBar().getTitle() : activity.getTitle()));

		final ListView list = rg.getView().findViewById(android.R.id.list);
		final Preference preamp = rg.findPreference("rg_preamp_mb");
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == preamp) row = list.getChildAt(i);
		}
		assertNotNull(row);
		assertEquals(preamp.getTitle().toString(), ((android.widget.TextView) row.findViewById(android.R.id.title)).getText().toString());
		final View seek = row.findViewById(R.id.seekbar_seek);
		assertTrue(seek.getWidth() + " of " + list.getWidth(), seek.getWidth() > list.getWidth() / 2);
	}
	@Test
	public void aSettingsLinkWithAKeyOpensItsPageAtThatOption() {
		// A search hit and the player's info links open "settings/<page>#<key>" as its settings bundle.
		final Bundle args = com.lanvobex.widget.app.ActivityPermissionHelper.getSettingsBundle(RuntimeEnvironment.getApplication(),
				android.net.Uri.parse("settings/vis#milk_strict"));
		final PreferenceFragment vis = openPage(args.getString("open_path"));
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		assertNotNull(vis.findPreference("milk_strict"));
		final ListView list = vis.getView().findViewById(android.R.id.list);
		// The option's row is brought into view and flashes.
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == vis.findPreference("milk_strict")) row = list.getChildAt(i);
		}
		assertNotNull(row);
		assertTrue(String.valueOf(row.getBackground()), row.getBackground() instanceof android.graphics.drawable.TransitionDrawable);
	}

	@Test
	public void theBuyRowTouchedByAFingerAsksTheStoreWhichRefuses() {
		final PreferenceFragment buy = openPage("buy_methods");
		touch(buy, "buy_uber");
		assertEquals(common.PlayIap.BILLING_UNAVAILABLE, common.PlayIap.instance.lastResponse);
		assertEquals(0, common.AppConfig.licenseStatus.value);
	}

	@Test
	public void theRescanRowTouchedByAFingerStartsTheScanner() {
		final PreferenceFragment library = openPage("settings_folders_library");
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ; // the player's, at the start
		touch(library, "rescan_folders");
		final Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(scan);
		assertEquals(com.lanvobex.audioplayer.scanner.ScanDispatcherService.class.getName(), scan.getComponent().getClassName());
	}
}
