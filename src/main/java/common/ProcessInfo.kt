package common

import android.app.Application
import android.os.Process

/** The process this code runs in. */
object ProcessInfo {
	/** True in the app's main process, the one named after the package. */
	@JvmStatic fun isMainProcess(): Boolean {
		val name = Application.getProcessName() ?: return true
		return !name.contains(':') || Process.myPid() == 0
	}
}
