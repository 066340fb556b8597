/*
 * Sets use_wakelock to true on devices flagged isSamsungCscVersioned running Android M or later.
 * Unlike the landscape runnable, it commits through the TypedPrefsManager service on every device,
 * even when nothing was changed here.
 */
package unnamed;

import android.os.Build;

import com.lanvobex.audioplayer.preference.TypedPrefs;

final class WakelockRestoreRunnable implements Runnable {
  final WakelockRestoreClickListener outer;

  WakelockRestoreRunnable(WakelockRestoreClickListener outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceQuirks.isSamsungCscVersioned) {
      TypedPrefs.use_wakelock = true;
    }
    ((TypedPrefsManager)UiUtils.assertNonNull(outer.outer.owner.getApplicationContext().getSystemService("TypedPrefsManager"))).commit();
  }
}
