package _u5c5

/** The factory that the shared preference stores open their files with. */
object SharedPrefsHolder {
	@JvmField var factory: PrefsFactory? = null
}
