package common

import com.lanvobex.audioplayer.preference.LicenseStatusPref

/** The licence row's delayed steps: 0 shows the state again, 1 ends the first check's spinner and shows it. */
class LicenseStatusRunnable(private val pref: LicenseStatusPref, private val what: Int) : Runnable {
	override fun run() {
		if (what == 1) pref.setProgress(false)
		pref.updateStatus()
	}
}
