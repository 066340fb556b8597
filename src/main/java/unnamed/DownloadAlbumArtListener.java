/*
 * When album art downloading is switched on, shows an informational dialog and posts the shared
 * album art bus message. Switching it off does nothing extra, but the change is still accepted.
 */
package unnamed;

import android.preference.Preference;

final class DownloadAlbumArtListener implements Preference.OnPreferenceChangeListener {
	final AlbumArtSettingsHelper helper;

	DownloadAlbumArtListener(AlbumArtSettingsHelper helper) {
		this.helper = helper;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object o) {
		if ((Boolean) o) {
			AlertDialogWrapper.Builder b = new AlertDialogWrapper.Builder(this.helper.settingsActivity);
			b.setTitle(2131231012);
			b.setMessage(2131231014);
			b.setPositiveButton(2131230901, null);
			b.show();
			MessageBus.MessageBusHelper.getBus(this.helper.settingsActivity, 2131558748).postAsync(2131558460, 0, 0, null);
		}
		return true;
	}
}
