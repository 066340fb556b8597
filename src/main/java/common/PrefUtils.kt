package common

import android.preference.Preference

/** Small helpers of the settings rows. */
object PrefUtils {
	/** [dp] in pixels for the preference's screen, rounded. */
	@JvmStatic
	fun getDp(pref: Preference, dp: Int): Int = (dp * pref.context.resources.displayMetrics.density + 0.5f).toInt()

	/** [a] followed by [b]; a null part is left out. */
	@JvmStatic
	fun concat(a: CharSequence?, b: CharSequence?): CharSequence = SpannableTitle().apply {
		if (a != null) append(a)
		if (b != null) append(b)
	}
}
