/*
 * Wires the blur settings screen. The enable switch uses clearCacheListener from the base class.
 * The four blur tuning values share one listener, which posts a single argument-free main-bus
 * message on every change. Restore defaults is handled by BlurRestoreDefaultsListener, whose
 * runnable posts that same message once the reset is requested.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class BlurSettingsHelper extends SettingsHelperBase {
	public BlurSettingsHelper(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int preferencesId, @Nullable Bundle savedInstanceState) {
		super(activity, preferenceHost, preferencesId, savedInstanceState);
	}

	/**
	 * Shared by all four blur value preferences. It returns true so each new value is stored, and
	 * it ignores which preference changed and what the value is.
	 */
	private Preference.OnPreferenceChangeListener blurChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public final boolean onPreferenceChange(Preference preference, Object o) {
			MessageBus.MessageBusHelper.getBus(BlurSettingsHelper.this.settingsActivity, R.id.bus_main).postAsync(2131558492, 0, 0, null);
			return true;
		}
	};

	@Override
	protected final void populatePreferences() {
		this.preferenceScreen.findPreference("aa_blur_enabled").setOnPreferenceChangeListener(clearCacheListener);
		this.preferenceScreen.findPreference("aa_blur").setOnPreferenceChangeListener(blurChangeListener);
		this.preferenceScreen.findPreference("aa_blur_scale").setOnPreferenceChangeListener(blurChangeListener);
		this.preferenceScreen.findPreference("aa_blur_intensity").setOnPreferenceChangeListener(blurChangeListener);
		this.preferenceScreen.findPreference("aa_blur_saturation").setOnPreferenceChangeListener(blurChangeListener);
		this.preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new BlurRestoreDefaultsListener(this));
	}
}
