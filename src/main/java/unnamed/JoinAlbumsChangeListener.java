/*
 * Listens for changes to join_albums. When the switch is turned off, it posts a JoinAlbumsRunnable
 * to the settings object's main handler. Turning it on does nothing, and every change is accepted.
 */
package unnamed;

import android.preference.Preference;

final class JoinAlbumsChangeListener implements Preference.OnPreferenceChangeListener {
  final LibraryOptsPrefs outer;

  JoinAlbumsChangeListener(LibraryOptsPrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    if(!(boolean)newValue) {
      outer.mainHandler.post(new JoinAlbumsRunnable(this));
    }
    return true;
  }
}
