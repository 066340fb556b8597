/*
 * Drives the folders and library settings screen. populatePreferences hands each action preference
 * a small listener that calls back into this helper. updateRescanState mirrors the scan
 * dispatcher's state onto the rescan and erase-and-rescan progress preferences. Scan bus messages
 * re-run that update with a 500 ms delay, and the idle branch fills the rescan summary from an
 * asynchronous count query. The export worker calls export() on its own thread, and export()
 * writes each playlist without a file path as an .m3u8 file.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.MusicFoldersActivity;
import com.lanvobex.audioplayer.preference.ProgressPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SettingsHelperFoldersLibrary extends SettingsHelperBase {
	public SettingsHelperFoldersLibrary(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int i, @Nullable Bundle bundle) {
		super(settingsActivity, preferenceHost, i, bundle);
	}
	
	/**
	 * This is the token for the delayed idle update posted to mainHandler.
	 * removeCallbacksAndMessages with it cancels only that pending post, so an older delayed
	 * update cannot overwrite a newer scan state.
	 */
	private Object scanErrorCB = new Object();

	/**
	 * Each findPreference result is used without a null check, so every key must exist on this
	 * screen, or the setter call throws.
	 */
	@Override protected final void populatePreferences() {
		// scan dirs
		preferenceScreen.findPreference("rescan_folders").setOnPreferenceClickListener(new RescanFoldersClickListener(this));
		// This first update runs at once. The 500 ms delay is used only for updates triggered by
		// bus messages.
		updateRescanState(false);
		// music folders
		preferenceScreen.findPreference("music_folders_button").setOnPreferenceClickListener(new MusicFoldersClickListener(this));
		preferenceScreen.findPreference("auto_find_button").setOnPreferenceClickListener(new AutoFindClickListener(this));
		// erase and rescan
		preferenceScreen.findPreference("erase_and_rescan").setOnPreferenceClickListener(new EraseAndRescanClickListener(this));
		// min dur
		preferenceScreen.findPreference("scan_min_track_duration").setOnPreferenceChangeListener(new ScanMinDurationChangeListener(this));
		// import playlists
		preferenceScreen.findPreference("playlists_import").setOnPreferenceClickListener(new PlaylistsImportClickListener(this));
		// export playlists
		preferenceScreen.findPreference("playlists_export").setOnPreferenceClickListener(new PlaylistsExportClickListener(this));
	}

	/**
	 * Called by MusicFoldersClickListener. It only launches the music folders activity from the
	 * settings activity.
	 */
	protected final void openMusicFolders() {
		Intent intent = new Intent(settingsActivity, MusicFoldersActivity.class);
		settingsActivity.startActivity(intent);
	}
	
	/**
	 * inteliDelay affects only the idle branch. When true, the refresh runs 500 ms later: a call
	 * at uptime 10000 ms runs at 10500 ms. The scanning branches always apply at once.
	 */
	private void updateRescanState(boolean inteliDelay) {
		final ProgressPreference preferenceRescanfolders = (ProgressPreference) preferenceScreen.findPreference("rescan_folders");
		final ProgressPreference erase_and_rescan = (ProgressPreference) preferenceScreen.findPreference("erase_and_rescan");
		// The presence of the rescan preference guards the whole update.
		if( preferenceRescanfolders != null ) {
			// Any idle update still pending from an earlier call is dropped before the new state
			// is applied.
			mainHandler.removeCallbacksAndMessages(scanErrorCB);
			
			// 1: folders scan, 2: single scan, otherwise idle
			final int state = ScanDispatcherService.getScanState();
			// A folder scan and a single scan differ only in the summary text. Both show loading
			// and disable both actions, so no second scan can be started from these entries
			// meanwhile.
			if( state == 1 ) {
				preferenceRescanfolders.setLoading(true);
				preferenceRescanfolders.setSummary(R.string.rescanning__);
				preferenceRescanfolders.setEnabled(false);
				erase_and_rescan.setLoading(true);
				erase_and_rescan.setEnabled(false);
			} else if( state == 2 ) { 
				preferenceRescanfolders.setLoading(true);
				preferenceRescanfolders.setSummary(R.string.refreshing);
				preferenceRescanfolders.setEnabled(false);
				erase_and_rescan.setLoading(true);
				erase_and_rescan.setEnabled(false);
			} else {
				// Idle: both actions are enabled again right away. The summary changes only when
				// the count query below returns.
				final Runnable action = new Runnable() {
					@Override public final void run() {						
						erase_and_rescan.setLoading(false);
						erase_and_rescan.setEnabled(true);
						preferenceRescanfolders.setLoading(false);
						preferenceRescanfolders.setEnabled(true);

						// The query service is looked up on the application context by a custom
						// service name.
						CursorQueries cursorQueries = (CursorQueries) Utils.assertNonNull(settingsActivity.getApplicationContext().getSystemService("__DataAPI"));
						// One row comes back: the first column is used as the folder count and the
						// second as the all-files count.
						CursorQueries.QueryArgs qa = new CursorQueries.QueryArgs(new String[] { "count(*)", "sum(folders.num_all_files)" }, cacheHelper.folders.getContentUri(), false, null, -1);
						// The result step runs on the main executor, so setSummary is called on
						// the UI thread.
						cursorQueries.createChain().chain(new Operation() { @Override public final boolean process(Object obj) {
							CursorQueries.QueryArgs qa = (CursorQueries.QueryArgs)obj;
							// The summary starts empty, so a null cursor or an empty result clears
							// the old summary text.
							String summary = "";
							long tracks = 0;				
							final Cursor cursor = qa.getCursor();
							if( cursor != null ) {
								if( cursor.moveToFirst() ) {
									// tracks takes column 0, the count of folder rows, and
									// allFiles takes the sum. For example, 12 and 340 fill the
									// format's two placeholders in that order.
									tracks = cursor.getLong(0);
									final long allFiles = cursor.getLong(1);
									summary = Utils.formatVarargs(settingsActivity.getString(R.string.n_tracks_x_found), tracks, allFiles);
								}
								// The cursor is closed whenever one came back, whether or not it
								// had a row.
								cursor.close();
							}
							preferenceRescanfolders.setSummary(summary);
							return true;
						}}).setExecutor(cursorQueries.executor.mainExecutor).enqueue(qa);
					}
				};
				if( inteliDelay )
					mainHandler.postAtTime(action, scanErrorCB, SystemClock.uptimeMillis() + 500);
				else
					action.run();
			}
		}
	}
	
	/**
	 * Called on the export worker thread, so the disk and database work here never blocks the UI.
	 * It returns the number of playlist files written: 0 when the database is null, the folder is
	 * unusable, or nothing qualifies.
	 */
	final int export() {
		final RestProvider restProvider = (RestProvider) Utils.assertNonNull(settingsActivity.getApplication().getSystemService("__RestProvider"));
		final SQLiteDatabase db = restProvider.getWritableDatabase();
		// A fresh Exception is logged so the stack of the failing call shows up in the log.
		if( db == null ) {
			Log.e("SettingsHelperFoldersLibrary", "no db", new Exception());
			return 0;
		}
		
		int count = 0;
		final File folder = new File(Environment.getExternalStorageDirectory(), "Playlists");
		// The mkdirs result is ignored, because the check below decides whether to go on and an
		// existing folder passes it.
		folder.mkdirs();
		if( folder.isDirectory() && folder.exists() ) {
			try {
				// Only playlists whose playlist_path is null are queried. Those already tied to a
				// file are skipped.
				final Cursor cursor = restProvider.query(cacheHelper.playlists.getContentUri(), new String[] { "playlists._id", "playlists.playlist" }, "playlists.playlist_path IS NULL", null, null);

				if( cursor != null ) {
					try {
					final PlaylistSavingHelper savingHelper = new PlaylistSavingHelper();
					while( cursor.moveToNext() ) {
						final long id = cursor.getLong(0);
						final String playlistName = cursor.getString(1);
						int dup = 0;
						// Each playlist first tries its own name plus .m3u8 in the export folder.
						File newFile = new File(folder, playlistName + ".m3u8");
						// try "name 1.m3u8" .. "name 99.m3u8" if the plain name is taken
						while( newFile.exists() && ++dup < 100 ) {
							newFile = new File(folder, playlistName + " " + dup + ".m3u8");
						}
						// This case is reached when the plain name and names 1 to 99 all exist.
						// The loop stops at dup 100 with name 99 still taken, and this playlist is
						// skipped.
						if( newFile.exists() ) {
							Log.e("SettingsHelperFoldersLibrary", "failed to find filename for playlist=" + playlistName);
							continue;
						}
						// count grows only when writePlaylist reports success, so failed writes
						// are not counted.
						if( PlaylistSavingHelper.writePlaylist(db, id, newFile.getAbsolutePath(), newFile, null) ) {
							count++;
						}
					}
					} finally {
						// The cursor is closed even if a write throws. The catch below then logs
						// the error, and the count reached so far is returned.
						cursor.close();
					}
				}
			} catch (Exception e) {
				Log.e("SettingsHelperFoldersLibrary", "", e);
			}
		}
		return count;
	}

	/**
	 * Four scan-related messages trigger a delayed refresh, but only while this helper shows the
	 * folders library layout. Every message, whether handled here or not, is then passed to the
	 * base class.
	 */
	@Override public final void onBusMsg(MessageBus bus, int msgCode, int msgArg, int extraInt, Object msgObjExtra) {
		switch( msgCode ) {
			// scan started/finished messages
			case R.id.msg_indefinite_progress_show:
			case R.id.msg_app_dir_scan_finished:
			case R.id.msg_scan_progress:
			case R.id.msg_app_tag_scan_finished:
				if( prefsResId == R.xml.settings_folders_library ) {
					updateRescanState(true);
				}
				break;
		}
		super.onBusMsg(bus, msgCode, msgArg, extraInt, msgObjExtra);
	}
}
