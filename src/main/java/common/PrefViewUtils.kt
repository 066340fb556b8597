package common

import android.content.Context
import android.preference.Preference
import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils

/** Defaults the settings rows share. */
object PrefViewUtils {
	/** A row keeps the icon's space only when [reserveIconSpace]; its title may wrap. */
	@JvmStatic
	fun applyDefaults(pref: Preference, reserveIconSpace: Boolean) {
		pref.isIconSpaceReserved = reserveIconSpace
		pref.isSingleLineTitle = false
	}

	/** The style of the line that tells what a row depends on. */
	@JvmStatic
	fun createSpan(context: Context): Any = AUtils.safeNewTextAppearanceSpan(context, R.style.Hint)
}
