package common

import android.content.SharedPreferences

/** One typed value of a [PrefsPlugin], stored under [key]. */
abstract class PrefOption(@JvmField val owner: PrefsPlugin, @JvmField val key: String) {
	init {
		owner.add(this)
	}

	/** Back to the default value. */
	abstract fun reset()

	internal abstract fun write(editor: SharedPreferences.Editor)
}

/** A value of one of the file's plain types, read on first use and kept in memory. */
abstract class ValueOption<T>(owner: PrefsPlugin, key: String, @JvmField val def: T) : PrefOption(owner, key) {
	private var loaded = false
	private var v = def
	val value: T
		get() {
			if (!loaded) {
				v = owner.prefs()?.let { read(it) } ?: def
				loaded = true
			}
			return v
		}

	fun set(value: T) {
		if (loaded && v == value) return
		v = value
		loaded = true
		owner.changed(this)
	}

	override fun reset() = set(def)
	protected abstract fun read(prefs: SharedPreferences): T
}

class IntOption(owner: PrefsPlugin, key: String, def: Int) : ValueOption<Int>(owner, key, def) {
	override fun read(prefs: SharedPreferences) = prefs.getInt(key, def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putInt(key, value)
	}
}

class LongOption(owner: PrefsPlugin, key: String, def: Long) : ValueOption<Long>(owner, key, def) {
	override fun read(prefs: SharedPreferences) = prefs.getLong(key, def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putLong(key, value)
	}
}

class BoolOption(owner: PrefsPlugin, key: String, def: Boolean) : ValueOption<Boolean>(owner, key, def) {
	override fun read(prefs: SharedPreferences) = prefs.getBoolean(key, def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putBoolean(key, value)
	}
}

/** A string; a null default or a value set to null reads as "". */
class StringOption(owner: PrefsPlugin, key: String, @JvmField val def: String?) : PrefOption(owner, key) {
	private var loaded = false
	private var v = def
	val value: String
		get() = stored ?: ""

	private val stored: String?
		get() {
			if (!loaded) {
				v = owner.prefs()?.getString(key, def) ?: def
				loaded = true
			}
			return v
		}

	fun set(value: String?) {
		if (stored == value) return
		v = value
		loaded = true
		owner.changed(this)
	}

	override fun reset() = set(def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putString(key, v)
	}
}

/** An array of strings, stored as one string with the entries separated by U+001E; an empty array as "". */
class StringArrayOption(owner: PrefsPlugin, key: String) : PrefOption(owner, key) {
	private var loaded = false
	private var v: Array<String?>? = null
	val value: Array<String?>?
		get() {
			if (!loaded) {
				v = owner.prefs()?.getString(key, null)?.let { if (it.isEmpty()) arrayOfNulls<String>(0) else it.split('\u001E').toTypedArray<String?>() }
				loaded = true
			}
			return v
		}

	fun set(value: Array<String?>?) {
		v = value
		loaded = true
		owner.changed(this)
	}

	override fun reset() = set(null)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putString(key, v?.joinToString("\u001E") { it ?: "" })
	}
}

/** An array of ints, stored as one comma-separated string. */
class IntArrayOption(owner: PrefsPlugin, key: String, private val def: () -> IntArray) : PrefOption(owner, key) {
	private var loaded = false
	private var v: IntArray? = null
	val value: IntArray?
		get() {
			if (!loaded) {
				val s = owner.prefs()?.getString(key, null)
				v = if (s == null) def() else if (s.isEmpty()) IntArray(0) else s.split(',').map { it.toInt() }.toIntArray()
				loaded = true
			}
			return v
		}

	fun set(value: IntArray?) {
		v = value
		loaded = true
		owner.changed(this)
	}

	override fun reset() = set(def())
	override fun write(editor: SharedPreferences.Editor) {
		editor.putString(key, v?.joinToString(","))
	}
}
