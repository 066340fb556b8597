package _u5c5

import com.lanvobex.app.base.BaseApplication

/**
 * The application's delayed licence work: kinds 1 and 2 start the licence check with maybeOnly true and false
 * (BaseApplication.scheduleDelayedTask); kind 0, posted on a signature mismatch, runs the check again.
 */
class DelayedAction2(@JvmField val app: BaseApplication, @JvmField val kind: Int) : Runnable {
	override fun run() {
		app.runBackgroundInit(kind == 1)
	}
}
