/*
 * Behaves exactly like NoSortFieldChangeListener but is attached to show_cue_source. Each change,
 * either way, posts the reset message asynchronously and is accepted.
 */
package unnamed;

import android.preference.Preference;

final class ShowCueSourceChangeListener implements Preference.OnPreferenceChangeListener {
  final LibraryOptsPrefs outer;

  ShowCueSourceChangeListener(LibraryOptsPrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // ask the library list to reset
    MessageBus.MessageBusHelper.getBus(outer.settingsActivity, R.id.library_list_bus).postAsync(R.id.reset, 0, 0, null);
    return true;
  }
}
