package unnamed;

import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helper for a screen with no wiring of its own. populatePreferences adds no listeners, leaving
 * only base class behaviour.
 */
public final class SettingsHelperEmpty extends SettingsHelperBase {

	public SettingsHelperEmpty(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int i, @Nullable Bundle savedInstanceState) {
		super(activity, preferenceHost, i, savedInstanceState);
	}

	@Override protected final void populatePreferences() {
	}
}
