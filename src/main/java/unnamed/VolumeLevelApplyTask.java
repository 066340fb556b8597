/*
 * Applies a volume-levels value, either after the warning is confirmed or at once for 0. It stores
 * the value in the list, refreshes the summary and then picks a follow-up by platform. On Android
 * 5.0 it also recomputes the popup row, then resets and restarts. On Android 6.0 with the device
 * quirk flag set, it resets and restarts. Elsewhere it runs the owner's cache-clearing listener
 * and posts the notice runnable to the main handler.
 */
package unnamed;

import android.os.Build;

final class VolumeLevelApplyTask implements Runnable {

    final VolumeLevelChangeListener parent;
    final int value;
    final android.preference.Preference preference;
    final Object newValue;

    VolumeLevelApplyTask(VolumeLevelChangeListener parent, int value, android.preference.Preference preference, Object newValue) {
        this.parent = parent;
        this.value = value;
        this.preference = preference;
        this.newValue = newValue;
    }

    @Override
    public final void run() {
        // For non-zero values the change listener vetoed the framework's own write, so the value
        // is set here by hand.
        this.parent.preference.setValue(this.value);
        this.parent.owner.updateVolumeLevelsSummary(this.parent.preference);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            EqualizerSettings.updateVolumePopup(this.parent.owner.findPreference2("volume_popup"));
            this.parent.owner.resetAndRestart();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && DeviceQuirks.isSamsungCscVersioned) {
            this.parent.owner.resetAndRestart();
        } else {
            // The original preference and new value are passed on so the cache listener sees the
            // same change event.
            this.parent.owner.clearCacheListener.onPreferenceChange(this.preference, this.newValue);
            this.parent.owner.mainHandler.post(this.parent.owner.noticeRunnable);
        }
    }
}
