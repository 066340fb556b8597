package _u5c5

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

import common.AggregatingSharedPreferences

/** Opens, on first use, the preference file of kind [kind]: 3 is the app-wide file, the one the typed preferences read. */
class LazyFactory(@JvmField val kind: Int, @JvmField val context: Context) {
	@JvmField val prefs: Lazy<SharedPreferences> = lazy {
		val c = context
		val base = if (c is ContextWrapper && c.baseContext != null) c.baseContext else c
		AggregatingSharedPreferences(if (kind == 3) unnamed.TypedPrefsManager.getPrefs(c) else base.getSharedPreferences("global$kind", Context.MODE_PRIVATE))
	}
}
