/*
 * When sort_date_fs is turned on, builds and shows a dialog with a fixed title, a message and a
 * positive button that has no listener. Turning it off shows nothing, and the change is always
 * accepted.
 */
package unnamed;

import android.preference.Preference;

final class SortDateFsChangeListener implements Preference.OnPreferenceChangeListener {
  final LibraryOptsPrefs outer;

  SortDateFsChangeListener(LibraryOptsPrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    if((boolean)newValue) {
      AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(outer.settingsActivity);
      dialog.setTitle(2131230968);
      dialog.setMessage(2131230970);
      dialog.setPositiveButton(2131230901, null);
      dialog.create().show();
    }
    return true;
  }
}
