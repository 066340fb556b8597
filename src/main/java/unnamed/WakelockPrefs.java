/*
 * Settings screen whose only wiring is the restore_defaults handler. Other preferences on it get
 * no listeners here and rely on what SettingsHelperBase sets up.
 */
package unnamed;

import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class WakelockPrefs extends SettingsHelperBase {

  public WakelockPrefs(@NonNull SettingsActivity owner, @NonNull PreferenceHost host, int resId, @Nullable Bundle savedInstanceState) {
    super(owner, host, resId, savedInstanceState);
  }

  @Override
  protected final void populatePreferences() {
    // restore_defaults must exist on this screen, since the result of findPreference is used
    // without a null check.
    preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new WakelockRestoreClickListener(this));
  }
}
