package common

import com.lanvobex.audioplayer.Application

/**
 * One of the three delayed start stages of the application (0, 1, 2, posted 100, 550 and 750 ms after onCreate):
 * each starts the background init (the licence check) unless a licence was already confirmed; the application's
 * override stamps the scanner's start time on a fresh install the first time it can.
 */
class DelayedInit(@JvmField val app: Application, @JvmField val stage: Int) : Runnable {
	override fun run() {
		app.runBackgroundInit(true)
	}
}
