package common

import com.lanvobex.audioplayer.preference.BuyUberPref

/** The buy row's delayed refresh: it reads its store's state again. */
class TaskRunnable(kind: Int, private val pref: BuyUberPref) : Runnable {
	override fun run() = pref.update()
}
