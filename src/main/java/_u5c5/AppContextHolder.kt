package _u5c5

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The Java side of the app's native licence VM: the application it runs for, its state and the last step named to
 * it. The native side is not part of this build (see stubs/_u5c5/Ma.java), so the VM never starts: [vmState] stays
 * 0 and the commands and intents given to it are only logged.
 */
object AppContextHolder {
	@JvmField val lock = Any()

	/** 0 before the VM started; the native side sets the later states. */
	@JvmField var vmState = 0

	/** The VM's mode; 3 keeps its state after a failed verification. */
	@JvmField var mode = 0

	@JvmField var application: Application? = null

	@JvmStatic lateinit var app: Context

	/** The name of the last step the app went through, for the VM's trace. */
	@JvmField var lastStep: String? = null

	@JvmStatic fun mark(step: String) {
		lastStep = step
	}

	@JvmStatic fun track(step: String) {
		lastStep = step
	}

	@JvmStatic fun sendCommand(command: String) {
		lastStep = command
		Log.w("AppContextHolder", "no VM for command=$command")
	}

	@JvmStatic fun dispatchIntent(flags: Int, intent: Intent?) {
		Log.w("AppContextHolder", "no VM for intent=$intent")
	}
}
