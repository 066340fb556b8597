package unnamed;

import android.os.Environment;
import android.preference.Preference;

import com.lanvobex.audioplayer.R;

import java.io.File;

final class PlaylistsExportClickListener implements Preference.OnPreferenceClickListener {
	final SettingsHelperFoldersLibrary settingsHelper;
	PlaylistsExportClickListener(SettingsHelperFoldersLibrary settingsHelperFoldersLibrary) {
		settingsHelper = settingsHelperFoldersLibrary;
	}
	/**
	 * The folder is built the same way as in export(), so the dialog names the folder the files go
	 * to; keep both in step. Export starts only from ExportDialogClickListener on the positive
	 * button.
	 */
	@Override public final boolean onPreferenceClick(Preference playlists_export) {
		final File folder = new File(Environment.getExternalStorageDirectory(), "Playlists");
		final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(settingsHelper.settingsActivity);
		builder.setTitle(R.string.export_playlists).setMessage(settingsHelper.settingsActivity.getString(R.string.export_playlists_descr, folder.getAbsolutePath())).setDismissOnPositive().setPositiveButton(R.string.export, new ExportDialogClickListener(PlaylistsExportClickListener.this)).setNegativeButton(R.string.cancel, null);
		final AlertDialogWrapper dialog = builder.create();
		dialog.show();
		return true;
	}
}
