/*
 * Sets up the library options screen. One entry opens the list options activity, and changes to
 * no_sort_field or show_cue_source post a reset to the library list. Turning sort_date_fs on shows
 * a notice, and static_navbar uses the inherited clearCacheListener. Turning join_albums off
 * leads, through a handler-posted runnable, to rescanJoinedAlbums. That method clears tag status
 * in the library database on a background thread and then starts a tag scan.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class LibraryOptsPrefs extends SettingsHelperBase {

  public LibraryOptsPrefs(@NonNull SettingsActivity owner, @NonNull PreferenceHost host, int resId, @Nullable Bundle savedInstanceState) {
    super(owner, host, resId, savedInstanceState);
  }

  @Override
  protected final void populatePreferences() {
    preferenceScreen.findPreference("library_list_opts").setOnPreferenceClickListener(new ListOptsClickListener(this));
    preferenceScreen.findPreference("static_navbar").setOnPreferenceChangeListener(clearCacheListener);
    preferenceScreen.findPreference("no_sort_field").setOnPreferenceChangeListener(new NoSortFieldChangeListener(this));
    preferenceScreen.findPreference("show_cue_source").setOnPreferenceChangeListener(new ShowCueSourceChangeListener(this));
    preferenceScreen.findPreference("sort_date_fs").setOnPreferenceChangeListener(new SortDateFsChangeListener(this));
    // Unlike the other keys, join_albums is looked up through findPreference2.
    findPreference2("join_albums").setOnPreferenceChangeListener(new JoinAlbumsChangeListener(this));
    preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new RestoreDefaultsClickListener(this));
  }

  protected final void rescanJoinedAlbums() {
    // The database work runs on a new thread rather than on the handler thread that posted the
    // runnable.
    new Thread() {
      @Override
      public final void run() {
        // The provider for RestLibrary's authority must live in this process, because
        // getLocalContentProvider is cast to RestProvider to reach its database directly.
        ContentProviderClient c = settingsActivity.getContentResolver().acquireContentProviderClient(RestLibrary.get(settingsActivity).authority);
        SQLiteDatabase db = ((RestProvider)c.getLocalContentProvider()).getWritableDatabase();
        // The client is released as soon as the database handle is obtained, and the handle is
        // still used afterwards.
        c.release();
        // Tag status is reset before the scan starts, so the scan sees the cleared state.
        RestLibrary.resetTagStatus(db);
        ScanDispatcherService.startTagScan(settingsActivity, "pref join_albums");
      }
    }.start();
  }
}
