/*
 * Sets up listeners on the landscape settings screen through the preferenceScreen inherited from
 * SettingsHelperBase. The three aa preferences share one bus-posting listener. On devices that are
 * neither large layout nor large screen, ls_enable_land is removed from its category. ls_enable
 * warns when switched on. restore_defaults resets the screen with a runnable that adjusts values
 * for some devices.
 */
package unnamed;

import android.os.Bundle;
import android.preference.PreferenceCategory;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class LandscapePrefs extends SettingsHelperBase {

  public LandscapePrefs(@NonNull SettingsActivity owner, @NonNull PreferenceHost host, int resId, @Nullable Bundle savedInstanceState) {
    super(owner, host, resId, savedInstanceState);
  }

  @Override
  protected final void populatePreferences() {
    // A single instance is enough because the listener does not look at the preference or the
    // value it receives.
    LandscapeAaChangeListener aaChangeListener = new LandscapeAaChangeListener(this);
    preferenceScreen.findPreference("ics_ls_aa").setOnPreferenceChangeListener(aaChangeListener);
    // Each of these keys must exist on the screen, since findPreference's result is used without a
    // null check.
    preferenceScreen.findPreference("ls_aa_blur").setOnPreferenceChangeListener(aaChangeListener);
    preferenceScreen.findPreference("ls_default_aa").setOnPreferenceChangeListener(aaChangeListener);
    
    if(!(DeviceQuirks.isLargeLayout || DeviceQuirks.isLargeScreen)) { // for phones: remove the show in landscape entry
      PreferenceCategory category = (PreferenceCategory)preferenceScreen.findPreference("pref_poweramp_ls");
      category.removePreference(category.findPreference("ls_enable_land"));
    }
    preferenceScreen.findPreference("ls_enable").setOnPreferenceChangeListener(new LandscapeEnableChangeListener(this));
    // This summary joins the same two strings with a blank line as the dialog body in
    // LandscapeEnableChangeListener, so the two texts stay identical only if both places change
    // together.
    preferenceScreen.findPreference("ls_app_settings").setSummary(getString2(2131231166)+"\n\n"+getString2(2131231167));
    // The restore handler gets this object so its runnable can reach owner for the
    // TypedPrefsManager service.
    preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new LandscapeRestoreClickListener(this));
  }
}
