/*
 * Sets the summary of the audio_output preference to one of two strings, depending on whether a
 * named native output plugin is installed and has plugin info.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AudioOutputSettingsHelper extends SettingsHelperBase {
	public AudioOutputSettingsHelper(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int preferencesId, @Nullable Bundle savedInstanceState) {
		super(activity, preferenceHost, preferencesId, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		// The plugin manager is fetched from the application's system services under a custom
		// name, and the cast assumes that name maps to a NativePluginManager.
		NativePluginManager pm = (NativePluginManager) this.settingsActivity.getApplication().getSystemService("__NativePluginManager");
		Preference op = this.findPreference2("audio_output");
		// The lookup name joins the package prefix and the plugin's own name, giving
		// com.lanvobex.audioplayer/output.athd.
		NativePluginInfo pi = pm.getNativePluginByName("com.lanvobex.audioplayer/" + "output.athd");
		// info is null when the plugin is missing or has no info. The summary shows one of two
		// strings depending on this.
		Object info = (pi == null ? null : pm.getPluginInfo2(pi.id));
		op.setSummary(info == null ? 2131231626 : 2131231625);
	}
}
