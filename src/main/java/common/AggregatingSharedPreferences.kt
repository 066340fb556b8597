package common

import android.content.SharedPreferences

/** The app-wide preferences ("__prefs"): one file whose edits are applied in the background and written out by [flush]. */
class AggregatingSharedPreferences(@JvmField val prefs: SharedPreferences) : SharedPreferences by prefs {

	/** Waits until every applied edit is on disk (an empty commit queues behind them). */
	fun flush() {
		prefs.edit().commit()
	}
}
