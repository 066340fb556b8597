package common

import java.nio.ByteBuffer

/**
 * The licence and purchase state of the application (preference file "license"). [licenseStatus] holds the last
 * result of the licence check (229 and above is a full version); it starts at 0, a trial that was never confirmed,
 * and only that check's answer changes it.
 */
object AppConfig : PrefsPlugin("license") {
	/** Where the native licence VM keeps its key value; [buffer] stays null until the VM hands one over. */
	class KeyBuffer {
		@JvmField var buffer: ByteBuffer? = null
	}

	@JvmField val store: PrefsPlugin = this
	@JvmField val licenseStatus = IntSetting(this, "status", 0)
	@JvmField val trialRemaining = IntSetting(this, "trial_remaining_ms", 0)
	@JvmField val purchaseEmail = StringSetting(this, "apm_email", null)
	@JvmField val storePurchased = BoolSetting(this, "store_purchased", false)
	@JvmField val licenseError = StringSetting(this, "error", null)
	/** The licence check's status text and error code, which the licence dialog shows. */
	@JvmField val statusInfo = StringSetting(this, "status_info", null)
	@JvmField val errorCode = IntSetting(this, "error_code", 0)
	@JvmField val keyBuffer = KeyBuffer()
	private val keyValue = IntSetting(this, "key", 0)
	private val editionLevel = IntSetting(this, "edition", 0)

	/** The key value last taken from [keyBuffer]. */
	@JvmStatic var savedKeyValue: Int
		get() = keyValue.value
		set(value) = keyValue.set(value)

	/** This build's edition: its type is the Application's flavor (Application.FLAVOR_FREE for the free edition). */
	class Edition {
		@JvmField val type = com.lanvobex.audioplayer.Application.flavor
	}
	@JvmField val edition = Edition()

	/** The supporter edition's level; 0 for none. */
	@JvmStatic fun getEditionLevel(): Int = editionLevel.value
}
