/*
 * Connects the ReplayGain settings to msgSender, so each change is posted at once as a message
 * carrying a pair of values. Type and source travel together under one id, and default and preamp
 * together under another. A change listener runs before the new value is stored, so each listener
 * pairs the changed value with the other value's current TypedPrefs setting. Setting the type to 0
 * disables the three dependent entries, and restoring defaults reposts both pairs from TypedPrefs.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SeekbarPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ReplayGainSettingsHelper extends SettingsHelperBase {
	public ReplayGainSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull PreferenceHost host,
			int prefsRes, @Nullable Bundle savedInstanceState) {
		super(settingsActivity, host, prefsRes, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		Preference.OnPreferenceChangeListener lst = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Both keys carry Integer values; any other value type would throw
				// ClassCastException here.
				int val = (Integer) newValue;
				
				boolean dependentEnabled = false;
				// A non-zero type enables source, preamp and default; zero disables them.
				if("rg_type".equals(preference.getKey())) { // rg_type
					msgSender.post(ReplayGainSettingsHelper.this, 2131558612, val, TypedPrefs.rg_source, null);
					dependentEnabled = (Integer) newValue != 0;
					setReplayGainEnabled(dependentEnabled);
					
				} else if("rg_source".equals(preference.getKey())) { // rg_source
					msgSender.post(ReplayGainSettingsHelper.this, 2131558612, TypedPrefs.rg_type, val, null);
					
				} else {
					// lst is attached only to rg_type and rg_source, so any other key means it was
					// registered somewhere else.
					throw new RuntimeException("bad key=" + preference.getKey());
				}
				
				return true;
			}
		};
		
		// The argument order is always default, then preamp, so each seekbar listener puts the new
		// value in its own slot and fills the other from TypedPrefs.
		SeekbarPreference.OnValueChangeListener preampListener = new SeekbarPreference.OnValueChangeListener() {
			@Override
			public void onValueChanged(int val) {
				msgSender.post(ReplayGainSettingsHelper.this, 2131558613, TypedPrefs.rg_default_mb, val, null);
			}
		};
		SeekbarPreference.OnValueChangeListener defaultListener = new SeekbarPreference.OnValueChangeListener() {
			@Override
			public void onValueChanged(int val) {
				msgSender.post(ReplayGainSettingsHelper.this, 2131558613, val, TypedPrefs.rg_preamp_mb, null);
			}
		};
		
		final Preference rgPrefsCbxPref = preferenceScreen.findPreference("rg_type");
		rgPrefsCbxPref.setOnPreferenceChangeListener(lst);
		// The initial enabled state comes from the stored type, matching what the listener does on
		// a change.
		setReplayGainEnabled(TypedPrefs.rg_type != 0);
		
		final Preference rgSourcePref = preferenceScreen.findPreference("rg_source");
		rgSourcePref.setOnPreferenceChangeListener(lst);
		
		final SeekbarPreference rgPreampPref = (SeekbarPreference) preferenceScreen.findPreference("rg_preamp_mb");
		rgPreampPref.listener = preampListener;

		final SeekbarPreference rgDefaultPref = (SeekbarPreference) preferenceScreen.findPreference("rg_default_mb");
		rgDefaultPref.listener = defaultListener;

		preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// After the reset, both pairs are reposted from TypedPrefs so the receiver gets
				// the restored values.
				resetToDefaults(R.xml.prefs_replaygain, null, new Runnable() {
					@Override
					public void run() {
						msgSender.post(ReplayGainSettingsHelper.this, 2131558612, 
								TypedPrefs.rg_type, TypedPrefs.rg_source, null);
						msgSender.post(ReplayGainSettingsHelper.this, 2131558613, 
								TypedPrefs.rg_default_mb, TypedPrefs.rg_preamp_mb, null);
					}
				});
				return true;
			}
		});
	}
	
	/**
	 * Throws NullPointerException if any of the three keys is missing from the screen.
	 */
	protected final void setReplayGainEnabled(boolean enabled) {
		preferenceScreen.findPreference("rg_source").setEnabled(enabled);
		preferenceScreen.findPreference("rg_preamp_mb").setEnabled(enabled);
		preferenceScreen.findPreference("rg_default_mb").setEnabled(enabled);
	}
}
