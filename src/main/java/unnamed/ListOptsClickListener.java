/*
 * When the list options entry is clicked, starts ListOptsActivity with the activity from
 * requireActivity, the library root URI from the settings object's cacheHelper, and false as the
 * third argument, then reports the click as handled.
 */
package unnamed;

import android.preference.Preference;

import com.lanvobex.audioplayer.dialogs.ListOptsActivity;

final class ListOptsClickListener implements Preference.OnPreferenceClickListener {
  final LibraryOptsPrefs outer;

  ListOptsClickListener(LibraryOptsPrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    ListOptsActivity.start(UiUtils.requireActivity(outer.settingsActivity), outer.cacheHelper.rootUri, false);
    return true;
  }
}
