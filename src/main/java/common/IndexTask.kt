package common

import _u5c5.WeakAppHolder

import android.util.Log

import com.lanvobex.preference.PrefSearchIndexer
import com.lanvobex.widget.app.BasePowerWidgetApplication

/**
 * Rebuilds the settings search index (pref_search and its FTS table) from the application's settings screens
 * ([BasePowerWidgetApplication.getSkinIds]), on a background thread. [kind] says who asked for it (1: a version
 * upgrade). A run already in progress makes a second one return at once.
 */
class IndexTask(@JvmField val kind: Int) : Runnable {
	override fun run() {
		val app = WeakAppHolder.appRef?.get() as? BasePowerWidgetApplication ?: return
		synchronized(IndexTask::class.java) {
			if (PrefSearchIndexer.indexInProgress) return
			PrefSearchIndexer.indexInProgress = true
		}
		try {
			val indexer = PrefSearchIndexer(app)
			val db = indexer.database
			db.beginTransaction()
			try {
				db.delete("pref_search", null, null)
				db.delete("pref_search_fts", null, null)
				for (id in app.skinIds) indexer.indexResource(id)
				db.setTransactionSuccessful()
			} finally {
				db.endTransaction()
			}
			indexer.optimizeFtsIndex()
		} catch (t: Throwable) {
			Log.e("IndexTask", "kind=$kind", t)
		} finally {
			PrefSearchIndexer.indexInProgress = false
		}
	}
}
