package common

import com.lanvobex.audioplayer.R

/** The built-in activity themes. */
object ThemeStyles {
	@JvmField val ActivityTheme_Black = R.style.ActivityTheme_Black
	@JvmField val ActivityTheme_White = R.style.ActivityTheme_White
}
