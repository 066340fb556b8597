/*
 * Handles a click on the landscape restore_defaults entry. It calls resetToDefaults with a fixed
 * resource id and a LandscapeRestoreRunnable, then reports the click as handled.
 */
package unnamed;

import android.preference.Preference;

final class LandscapeRestoreClickListener implements Preference.OnPreferenceClickListener {
  final LandscapePrefs outer;

  LandscapeRestoreClickListener(LandscapePrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    outer.resetToDefaults(2131099666, new LandscapeRestoreRunnable(this), null);
    return true;
  }
}
