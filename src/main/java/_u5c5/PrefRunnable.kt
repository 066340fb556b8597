package _u5c5

import com.lanvobex.audioplayer.preference.BaseRestoreFvPurchasePref

/** The restore row's delayed refresh: it shows its restorer's state again. */
class PrefRunnable(kind: Int, private val pref: BaseRestoreFvPurchasePref) : Runnable {
	override fun run() = pref.updateState()
}
