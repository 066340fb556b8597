/*
 * On devices matching any of four DeviceQuirks flags, sets ls_aa_blur to false and commits through
 * the TypedPrefsManager system service from the application context. On any other device nothing
 * is changed or committed.
 */
package unnamed;

import com.lanvobex.audioplayer.preference.TypedPrefs;

final class LandscapeRestoreRunnable implements Runnable {
  final LandscapeRestoreClickListener outer;

  LandscapeRestoreRunnable(LandscapeRestoreClickListener outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    if(DeviceQuirks.isXiaomi || DeviceQuirks.isSamsungCscVersioned || DeviceQuirks.isDefaultVendor || DeviceQuirks.isHuawei) {
      // The commit sits inside this branch, so the write is skipped whenever no flag matches.
      TypedPrefs.ls_aa_blur = false;
      ((TypedPrefsManager)UiUtils.assertNonNull(outer.outer.owner.getApplicationContext().getSystemService("TypedPrefsManager"))).commit();
    }
  }
}
