/*
 * Binds the restore_defaults entry of its screen to ResetDefaultsListener, which resets a
 * preference resource to its defaults with a callback that does nothing. No other preference on
 * the screen gets a listener here.
 */
package unnamed;

import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class RestoreDefaultsSettingsHelper extends SettingsHelperBase {
	public RestoreDefaultsSettingsHelper(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int preferencesId, @Nullable Bundle savedInstanceState) {
		super(activity, preferenceHost, preferencesId, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		this.preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new ResetDefaultsListener(this));
	}
}
