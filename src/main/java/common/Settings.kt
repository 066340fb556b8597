package common

import android.content.SharedPreferences

/*
 * Typed settings whose current value is a plain field (callers read and write .value), taken from the preference
 * file of their [PrefsPlugin] when created and written back by its save().
 */

class IntSetting(owner: PrefsPlugin, key: String, private val def: Int) : PrefOption(owner, key) {
	@JvmField var value: Int = owner.prefs()?.getInt(key, def) ?: def

	fun set(value: Int) {
		if (this.value == value) return
		this.value = value
		owner.changed(this)
	}

	override fun reset() = set(def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putInt(key, value)
	}
}

class BoolSetting(owner: PrefsPlugin, key: String, private val def: Boolean) : PrefOption(owner, key) {
	@JvmField var value: Boolean = owner.prefs()?.getBoolean(key, def) ?: def

	fun set(value: Boolean) {
		if (this.value == value) return
		this.value = value
		owner.changed(this)
	}

	override fun reset() = set(def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putBoolean(key, value)
	}
}

class LongSetting(owner: PrefsPlugin, key: String, private val def: Long) : PrefOption(owner, key) {
	@JvmField var longValue: Long = owner.prefs()?.getLong(key, def) ?: def

	fun set(value: Long) {
		if (longValue == value) return
		longValue = value
		owner.changed(this)
	}

	override fun reset() = set(def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putLong(key, longValue)
	}
}

/** A string; a null default or a value set to null reads as null. */
class StringSetting(owner: PrefsPlugin, key: String, private val def: String?) : PrefOption(owner, key) {
	@JvmField var value: String? = owner.prefs()?.getString(key, def) ?: def

	fun set(value: String?) {
		if (this.value == value) return
		this.value = value
		owner.changed(this)
	}

	override fun reset() = set(def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putString(key, value)
	}
}

/** An option that is switched on or off. */
class EnabledSetting(owner: PrefsPlugin, key: String, private val def: Boolean) : PrefOption(owner, key) {
	@JvmField var enabled: Boolean = owner.prefs()?.getBoolean(key, def) ?: def

	fun setEnabled(enabled: Boolean) {
		if (this.enabled == enabled) return
		this.enabled = enabled
		owner.changed(this)
	}

	override fun reset() = setEnabled(def)
	override fun write(editor: SharedPreferences.Editor) {
		editor.putBoolean(key, enabled)
	}
}
