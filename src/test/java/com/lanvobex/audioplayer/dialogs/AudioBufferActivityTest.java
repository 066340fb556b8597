package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The buffer dialog as an output's device settings start it: it shows the playing stream, and a saved buffer is stored for that output and device */
@RunWith(RobolectricTestRunner.class)
public class AudioBufferActivityTest {
	private static final String OSL = "com.lanvobex.audioplayer/output.osl";

	/** The process-wide preference files start anew for each test's application, as in a new process */
	@After
	public void endTheProcessPreferences() {
		_u5c5.TypedPrefsManager.prefsFactory = null;
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(_u5c5.PrefsRegistry.instance, "files")).clear();
	}

	/** The output's device options as its device row opens them (the row's fragment and extras, through PreferenceActivity), with the player bound */
	private static ActivityController<SettingsActivity> openDeviceSettings() {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent service = new Intent(app, com.lanvobex.audioplayer.player.PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(com.lanvobex.audioplayer.player.PlayerService.class, service).create().get().onBind(service));
		final Bundle args = new Bundle();
		args.putString("target", "audio_output_device_opts");
		args.putString("uniqName", OSL);
		args.putString("device", "headset");
		final Intent settings = new Intent(app, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
		return Robolectric.buildActivity(SettingsActivity.class, settings).setup();
	}

	private static Preference row(SettingsActivity settings, String key) {
		for (Fragment f : settings.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment) return ((PreferenceFragment) f).findPreference(key);
		}
		throw new AssertionError("no settings screen");
	}

	private static Preference bufferRow(SettingsActivity settings) {
		return row(settings, "buffer_size");
	}

	private static AudioBufferActivity openDialog(SettingsActivity settings) {
		final Preference buffer = bufferRow(settings);
		buffer.getOnPreferenceClickListener().onPreferenceClick(buffer);
		return Robolectric.buildActivity(AudioBufferActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aSavedBufferIsStoredForTheOutputsDeviceAndShownByItsSettings() throws Exception {
		final ActivityController<SettingsActivity> settings = openDeviceSettings();
		// The player's pipeline thread builds the stream's format
		final com.lanvobex.widget.StateBus player = com.lanvobex.widget.StateBus.StateBusHelper.fromContextMainThOrThrow(settings.get(), R.id.bus_player);
		for (long end = System.currentTimeMillis() + 10000; player.getObjectState(R.id.state_player_format) == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		final AudioBufferActivity dialog = openDialog(settings.get());
		// The player's stream, as the stand-in pipeline builds it
		assertEquals("Stream rate ch 44100, 2", ((TextView) dialog.findViewById(R.id.status)).getText().toString());

		// The output's setup is told to the player's command bus, as the device screen's own changes are (0x7f0d00d2)
		final unnamed.OutputDevices.DeviceSelectedEvent[] told = new unnamed.OutputDevices.DeviceSelectedEvent[1];
		unnamed.MessageBus.MessageBusHelper.getBus(dialog, R.id.bus_player_cmd).subscribe((bus, msg, arg1, arg2, obj) -> {
			if (msg == 2131558610) told[0] = (unnamed.OutputDevices.DeviceSelectedEvent) obj;
		});
		final SeekBar bufMs = dialog.findViewById(R.id.hw_buf_ms_seekbar);
		bufMs.setProgress(60);
		dialog.onProgressChanged(bufMs, 60, true);
		com.lanvobex.audioplayer.StartTest.writeScreen(dialog, new java.io.File("target/dialog-audio-buffer.png"));
		ScreenLayoutsTest.tap(dialog.findViewById(R.id.btn_yes));
		shadowOf(Looper.getMainLooper()).idle();

		final SharedPreferences prefs = unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication());
		assertEquals(80, prefs.getInt("com.lanvobex.audioplayer_output.osl_headset_buf_ms", 0));
		assertEquals(OSL + " headset", told[0].uniqName + " " + told[0].device);
		settings.pause().resume();
		assertTrue(String.valueOf(bufferRow(settings.get()).getSummary()), bufferRow(settings.get()).getSummary().toString().contains("80"));
	}

	/** A preset loads its buffer values (the output's Large on a headset), and moving a slider by hand drops it */
	@Test
	public void aPresetSetsTheBuffersUntilASliderMoves() {
		final AudioBufferActivity dialog = openDialog(openDeviceSettings().get());
		final Spinner presets = dialog.findViewById(R.id.buf_presets_spinner);
		presets.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		final SeekBar bufMs = dialog.findViewById(R.id.hw_buf_ms_seekbar);
		assertEquals(70 + 10 - 20, bufMs.getProgress());

		dialog.onProgressChanged(bufMs, 10, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, presets.getSelectedItemPosition());
	}

	/** Restoring the device's defaults, once confirmed, puts the output's preset buffers back, and the screen stays the device's */
	@Test
	public void restoringTheDefaultsPutsTheOutputsPresetBack() {
		final ActivityController<SettingsActivity> settings = openDeviceSettings();
		final SharedPreferences prefs = unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("com.lanvobex.audioplayer_output.osl_headset_buf_ms", 80).commit();
		final Preference restore = row(settings.get(), "restore_defaults");
		restore.getOnPreferenceClickListener().onPreferenceClick(restore);
		final Intent confirm = shadowOf(settings.get()).getNextStartedActivity();
		unnamed.MessageBus.MessageBusHelper.getBus(settings.get(), R.id.bus_app).postNow(null, R.id.msg_dialog_activity_result,
				android.content.DialogInterface.BUTTON_POSITIVE, confirm.getIntExtra("EXTRA_SERIAL", 0), null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(unnamed.BufferPreset.presetMedium.forOutput(OSL, 0).bufMs, prefs.getInt("com.lanvobex.audioplayer_output.osl_headset_buf_ms", 0));
		assertTrue(bufferRow(settings.get()).getSummary().toString().contains("Medium"));
	}
}
