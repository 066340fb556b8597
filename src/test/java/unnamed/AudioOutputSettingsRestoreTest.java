package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The output screens' restore defaults: confirmed, it resets the outputs' settings and the screen comes back as itself */
@RunWith(RobolectricTestRunner.class)
public class AudioOutputSettingsRestoreTest {
	@After
	public void endTheProcessPreferences() {
		_u5c5.TypedPrefsManager.prefsFactory = null;
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(_u5c5.PrefsRegistry.instance, "files")).clear();
	}

	/** Opens the screen as a settings row does (its fragment and extras), restores its defaults and confirms; the screen after it */
	private static PreferenceFragment restore(Bundle args) {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent service = new Intent(app, com.lanvobex.audioplayer.player.PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(com.lanvobex.audioplayer.player.PlayerService.class, service).create().get().onBind(service));
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args)).setup().get();
		PreferenceFragment screen = null;
		for (Fragment f : settings.getFragmentManager().getFragments()) if (f instanceof PreferenceFragment) screen = (PreferenceFragment) f;
		final Preference restore = screen.findPreference("restore_defaults");
		restore.getOnPreferenceClickListener().onPreferenceClick(restore);
		final Intent confirm = shadowOf(settings).getNextStartedActivity();
		MessageBus.MessageBusHelper.getBus(settings, R.id.bus_app).postNow(null, R.id.msg_dialog_activity_result,
				DialogInterface.BUTTON_POSITIVE, confirm.getIntExtra("EXTRA_SERIAL", 0), null);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void theOutputsListResetsEveryRoutesOutput() {
		final SharedPreferences prefs = TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication());
		prefs.edit().putString("output_headset", "com.lanvobex.audioplayer/output.at").commit();
		final Bundle args = new Bundle();
		args.putString("target", "res_7f060012");
		final PreferenceFragment screen = restore(args);
		assertNull(prefs.getString("output_headset", null));
		assertNotNull(screen.findPreference("output_plugins_list"));
	}

	@Test
	public void anOutputsScreenResetsItsDevicesBuffers() {
		final SharedPreferences prefs = TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication());
		final Bundle args = new Bundle();
		args.putString("target", "audio_output");
		args.putString("uniqName", "com.lanvobex.audioplayer/output.osl");
		final PreferenceFragment screen = restore(args);
		org.junit.Assert.assertEquals(BufferPreset.presetMedium.forOutput("com.lanvobex.audioplayer/output.osl", 2).bufMs,
				prefs.getInt("com.lanvobex.audioplayer_output.osl_bt_buf_ms", 0));
		assertNotNull(screen.findPreference("output_devices"));
	}
}
