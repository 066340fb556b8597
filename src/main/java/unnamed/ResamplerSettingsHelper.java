/*
 * Attaches the inherited exitListener to the resampler type, cutoff and dither entries, and makes
 * restore_defaults reset from the resampler layout and then run the inherited exitRunnable.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ResamplerSettingsHelper extends SettingsHelperBase {
	public ResamplerSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull PreferenceHost host,
			int prefsRes, @Nullable Bundle savedInstanceState) {
		super(settingsActivity, host, prefsRes, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		preferenceScreen.findPreference("resampler_type").setOnPreferenceChangeListener(exitListener);
		preferenceScreen.findPreference("resampler_cutoff").setOnPreferenceChangeListener(exitListener);
		preferenceScreen.findPreference("dither").setOnPreferenceChangeListener(exitListener);
		preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// exitRunnable is passed as the after-reset callback, matching the exitListener on
				// each changed entry; the click handler returns false.
				resetToDefaults(R.xml.prefs_resampler, null, exitRunnable);
				return false;
			}
		});

	}
}
