package _u5c5

import android.content.res.Resources

/** The theme and resources that the application applied last (BaseApplication.applyTheme). */
object ThemeHolder {
	@JvmField var theme: Resources.Theme? = null
	@JvmField var resources: Resources? = null
}
