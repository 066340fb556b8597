package unnamed;

import com.lanvobex.audioplayer.preference.SettingsActivity;

/**
 * Wraps the settings activity reference in a replaceable public field.
 */
public final class SettingsResultHandler {
	public SettingsActivity settingsActivity;

	public SettingsResultHandler(SettingsActivity f) {
		this.settingsActivity = f;
	}
}
