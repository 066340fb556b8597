package common

import android.content.Context
import android.content.SharedPreferences

import _u5c5.WeakAppHolder

/**
 * A group of typed preferences stored in one SharedPreferences file. Its options read their stored value on first use,
 * keep it in memory, and are written back by [save].
 */
open class PrefsPlugin(@JvmField val prefsName: String) {
	/** Counts the changes made through set(), so a caller can tell whether anything changed since a snapshot. */
	class Changes {
		@JvmField var count = 0
	}

	@JvmField val changes = Changes()
	private val options = LinkedHashMap<String, PrefOption>()
	private val dirty = LinkedHashSet<PrefOption>()
	private var prefs: SharedPreferences? = null

	fun options(): Map<String, PrefOption> = options

	internal fun add(option: PrefOption) {
		options[option.key] = option
	}

	/** The backing file, or null while no application context is known. */
	internal open fun prefs(): SharedPreferences? {
		var p = prefs
		if (p == null) {
			val ctx = WeakAppHolder.appRef?.get() ?: return null
			p = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
			prefs = p
		}
		return p
	}

	internal fun changed(option: PrefOption) {
		dirty.add(option)
		changes.count++
	}

	/** Writes the changed options; sync commits at once, otherwise the write is applied in the background. */
	open fun save(sync: Boolean): Boolean {
		val p = prefs() ?: return false
		if (dirty.isEmpty()) return true
		val editor = p.edit()
		for (option in dirty) option.write(editor)
		dirty.clear()
		if (sync) return editor.commit()
		editor.apply()
		return true
	}
}
