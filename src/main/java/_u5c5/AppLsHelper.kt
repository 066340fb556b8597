package _u5c5

import android.content.Context
import android.os.Bundle

import com.lanvobex.audioplayer.R

import common.BusHost

/**
 * The licence helper of the application ("AppLSHelper" service). [run] is the check that ExecutorTask 0 runs once
 * the native libraries are loaded: its answer goes to the app as cmd_app_version_info, which the application turns
 * into the licence status. The check belongs to the native licence VM, which is not part of this build (its entries
 * are a stand-in that handles nothing), so the check can never confirm a licence: it answers result 0, "not
 * verified, check again", and the app stays what a fresh install is, a trial.
 */
class AppLsHelper(@JvmField val context: Context) : Runnable {
	/** The last result the application was told of. */
	@JvmField var lastResult: Bundle? = null

	override fun run() {
		val data = Bundle()
		data.putInt("res", 0)
		data.putInt("store", PurchaseTracker.storeTag)
		val app = context.applicationContext
		if (app is BusHost) app.getMsgBus(R.id.bus_app_cmd).post(R.id.cmd_app_version_info, 0, 0, data)
	}

	/** Keeps the result code, its store and when it came in the "ls" preferences. */
	fun saveResult(data: Bundle) {
		context.getSharedPreferences("ls", Context.MODE_PRIVATE).edit()
			.putInt("res", data.getInt("res", 0))
			.putInt("store", data.getInt("store", 0))
			.putLong("time", System.currentTimeMillis())
			.apply()
	}

	fun notifyResult(bus: com.lanvobex.widget.MsgBus?, data: Bundle) {
		lastResult = data
	}

	companion object {
		/**
		 * The bytes expected at offset 5 of the signing certificate. They are the maker's, which this project does
		 * not hold; no certificate is all zeros, so a signed build is always seen as not matching.
		 */
		@JvmField val signature = ByteArray(96)

		@JvmField var signatureMismatch = false

		/** When a licence was last confirmed by the VM; 0 when never. */
		@JvmField var licenseTimestamp = 0L

		/** The last check confirmed the licence; only the licence VM (not in this build) confirms one. */
		@JvmField var valid = false

		/** The next check has to run again. */
		@JvmField var needsRecheck = false

		/** With [clear], forgets the confirmed licence and drops the buyer's e-mail from [data]. */
		@JvmStatic fun cleanup(data: Bundle?, clear: Boolean) {
			if (!clear) return
			licenseTimestamp = 0L
			data?.remove("apm_email")
		}
	}
}
