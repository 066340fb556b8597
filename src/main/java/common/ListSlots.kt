package common

import android.content.Context
import android.graphics.Typeface
import android.text.style.StyleSpan

/** Styles of the values the settings rows name (a store). */
object ListSlots {
	@JvmStatic
	fun styleSpan(context: Context): Any = StyleSpan(Typeface.BOLD)

	@JvmStatic
	fun describe(context: Context): Any = styleSpan(context)
}
