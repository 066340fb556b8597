package common

/** Names of the preference files. */
object PrefsNames {
	/** "<package>_preferences", the default file of older versions; set on first use. */
	@JvmField var defaultName: String? = null
}
