/*
 * Accepts any change to aa_8888, the preference it is bound to, after asking the album art helper
 * to exit the app.
 */
package unnamed;

import android.preference.Preference;

final class Aa8888Listener implements Preference.OnPreferenceChangeListener {
	final AlbumArtSettingsHelper helper;

	Aa8888Listener(AlbumArtSettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object o) {
		this.helper.exitApp();
		return true;
	}
}
