package _u5c5

import android.content.res.Resources

/** The theme and resources that the application applied last (BaseApplication.applyTheme). */
object ThemeHolder {
	@JvmField var theme: Resources.Theme? = null
	@JvmField var resources: Resources? = null
	/** Sizes that views measure and publish for others, keyed by a view id (e.g. the navigation bar's bounds); 0 until set. */
	@JvmField val dimens = android.util.SparseIntArray()

	fun getDimen(id: Int): Int = dimens.get(id)
}
