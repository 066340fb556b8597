/*
 * Sets up the headset settings screen. Each preference gets a listener: some show a warning or an
 * info dialog for certain new values, and one posts a player command on every change. The
 * restore-defaults entry gets a click listener. All listeners keep this helper to reach the
 * settings activity.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SettingsHelperHeadset extends SettingsHelperBase {
	public SettingsHelperHeadset(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int i, @Nullable Bundle bundle) {
		super(activity, preferenceHost, i, bundle);
	}

	/**
	 * The findPreference results are used without null checks, so every key used here must exist
	 * in the layout.
	 */
	@Override protected final void populatePreferences() {
		Preference preference = preferenceScreen.findPreference("resume_on_bt");
		preference.setOnPreferenceChangeListener(new ResumeOnBtChangeListener(this));

		// send meta changed broadcast
		preference = preferenceScreen.findPreference("send_metachanged");
		// This listener posts its bus command on every change, whatever the new value.
		final Preference.OnPreferenceChangeListener listener = new SendMetaChangedListener(this);
		preference.setOnPreferenceChangeListener(listener);
		preferenceScreen.findPreference("enable_headset_controls");
		// headset controls
		findPreference2("headset_controls").setOnPreferenceChangeListener(new HeadsetControlsChangeListener(this));

		// The warning is shown only when the new value is 2. Every value is accepted.
		findPreference2("avrcp_controls").setOnPreferenceChangeListener(new AvrcpControlsChangeListener(this));

		// A warning is shown only when the option is switched on, and both states are stored.
		findPreference2("no_android_long_press").setOnPreferenceChangeListener(new LongPressChangeListener(this));

		preference = preferenceScreen.findPreference("restore_defaults");
		preference.setOnPreferenceClickListener(new RestoreDefaultsClickListener(this));
	}
}
