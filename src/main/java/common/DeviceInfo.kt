package common

import android.os.Build

/** Facts about the device that the version steps and the outputs depend on. */
object DeviceInfo {
	/** The heap the VM gives this app, in MiB. */
	@JvmField val memoryClass: Int = (Runtime.getRuntime().maxMemory() / 1048576L).toInt()

	// Quirks of device families. No family is listed yet, so each one is off.
	@JvmField val headsetQuirk = false
	@JvmField val lockScreenQuirk = false
	@JvmField val hdmiDelayQuirk = false
	@JvmField val mixModeQuirk = false
	@JvmField val sampleRateQuirk = false
	@JvmField val dacReinitQuirk = false
	@JvmField val hiResQuirk = false
	@JvmField val buttonsQuirk = false
	@JvmField val notifyQuirk = false
	@JvmField val guardQuirk = false
	@JvmField val postNotifyQuirk = false
	@JvmField val launcherQuirk = false
	@JvmField val formatQuirk = false
	@JvmField val legacyOutputQuirk = Build.VERSION.SDK_INT < 23
	/** Whether the pipeline takes the screen state as a parameter (to save work while the screen is off). */
	@JvmField val hasScreenStateParam = true
	/** A low-RAM device: the player's idle service stops sooner. */
	@JvmField val isLowRam = memoryClass < 64
	/** The major version of a vendor UI on top of Android, 0 when none is known. */
	@JvmField val vendorUiVersion = 0
}
