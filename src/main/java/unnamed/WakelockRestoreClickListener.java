/*
 * Handles a click on restore_defaults by calling resetToDefaults with the R.xml.audio_resampler
 * resource and a WakelockRestoreRunnable, then reports the click as handled.
 */
package unnamed;

import android.preference.Preference;

final class WakelockRestoreClickListener implements Preference.OnPreferenceClickListener {
  final WakelockPrefs outer;

  WakelockRestoreClickListener(WakelockPrefs outer) {
    this.outer = outer;
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    outer.resetToDefaults(R.xml.audio_resampler, new WakelockRestoreRunnable(this), null);
    return true;
  }
}
