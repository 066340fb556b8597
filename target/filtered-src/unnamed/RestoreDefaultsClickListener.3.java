package unnamed;

import android.preference.Preference;

final class RestoreDefaultsClickListener implements Preference.OnPreferenceClickListener {
  final LibraryOptsPrefs outer;

  RestoreDefaultsClickListener(LibraryOptsPrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceClick(Preference p1) {
    // The rescan runnable goes in the third argument. The landscape and wakelock screens pass
    // theirs second.
    outer.resetToDefaults(2131099665, null, new RestoreDefaultsRunnable(this));
    return true;
  }
}
