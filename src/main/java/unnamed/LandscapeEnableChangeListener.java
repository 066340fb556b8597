/*
 * When ls_enable is switched on, shows a message dialog. The title is one string resource, and the
 * body is two more joined by a blank line. Switching it off shows nothing, and either change is
 * accepted.
 */
package unnamed;

import android.preference.Preference;

final class LandscapeEnableChangeListener implements Preference.OnPreferenceChangeListener {
  final LandscapePrefs outer;

  LandscapeEnableChangeListener(LandscapePrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    if((boolean)newValue) {
      outer.showMessageDialog(outer.getString2(2131231165), outer.getString2(2131231166)+"\n\n"+outer.getString2(2131231167));
    }
    return true;
  }
}
