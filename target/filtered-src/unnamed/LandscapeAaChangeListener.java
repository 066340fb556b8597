package unnamed;

import android.preference.Preference;

final class LandscapeAaChangeListener implements Preference.OnPreferenceChangeListener {
  final LandscapePrefs outer;

  LandscapeAaChangeListener(LandscapePrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceChange(Preference p, Object newValue) {
    // Every change to any of the three keys posts the same message to the background UI bus, and
    // the value is accepted.
    MessageBus.MessageBusHelper.getBus(outer.settingsActivity, R.id.background_ui_bus).postAsync(2131558918, 0, 0, null);
    return true;
  }
}
