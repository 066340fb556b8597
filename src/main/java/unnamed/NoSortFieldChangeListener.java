/*
 * Accepts every change to no_sort_field. The new value is never read, so turning it on or off
 * posts the same reset message to the library list bus.
 */
package unnamed;

import android.preference.Preference;

final class NoSortFieldChangeListener implements Preference.OnPreferenceChangeListener {
  final LibraryOptsPrefs outer;

  NoSortFieldChangeListener(LibraryOptsPrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // ask the library list to reset
    MessageBus.MessageBusHelper.getBus(outer.settingsActivity, R.id.library_list_bus).postAsync(R.id.reset, 0, 0, null);
    return true;
  }
}
