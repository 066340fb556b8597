/*
 * Wires the queue settings screen: the queue_no_shuffle entry gets the base helper's shared
 * openSettingsListener, and restore_defaults resets the values from the queue preference layout
 * with no extra callbacks.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class QueueSettingsHelper extends SettingsHelperBase {
	public QueueSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull PreferenceHost host, int prefsRes,
			@Nullable Bundle savedInstanceState) {
		super(settingsActivity, host, prefsRes, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		// findPreference returns null when a key is missing, so both entries must exist in the
		// layout or this throws.
		final Preference cbxPref = preferenceScreen.findPreference("queue_no_shuffle");
		cbxPref.setOnPreferenceChangeListener(openSettingsListener);

		preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				resetToDefaults(R.xml.prefs_queue, null, null);
				return true;
			}
		});
	}
}
