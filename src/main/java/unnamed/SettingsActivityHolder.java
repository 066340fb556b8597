/*
 * Holds a SettingsActivity reference in a public field that callers can read, reassign or clear.
 */
package unnamed;

import com.lanvobex.audioplayer.preference.SettingsActivity;

public final class SettingsActivityHolder {
	public SettingsActivity settingsActivity;

	public SettingsActivityHolder(SettingsActivity f) {
		this.settingsActivity = f;
	}
}
