package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;

final class PlaylistsImportClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperFoldersLibrary settingsHelper;
	PlaylistsImportClickListener(SettingsHelperFoldersLibrary settingsHelperFoldersLibrary) {
		settingsHelper = settingsHelperFoldersLibrary;
	}
	/**
	 * Only shows a confirmation dialog. The import starts from ImportDialogClickListener on the
	 * positive button; Cancel has no listener.
	 */
	@Override public final boolean onPreferenceClick(Preference playlists_import) {
		final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(settingsHelper.settingsActivity);
		builder.setTitle(R.string.import_playlists).setMessage(R.string.import_playlists_descr).setDismissOnPositive().setPositiveButton(R.string.import_, new ImportDialogClickListener(PlaylistsImportClickListener.this)).setNegativeButton(R.string.cancel, null);
		final AlertDialogWrapper dialog = builder.create();
		dialog.show();
		return true;
	}
}
