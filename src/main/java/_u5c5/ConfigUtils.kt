package _u5c5

import android.content.Context
import android.util.DisplayMetrics

object ConfigUtils {
	/** The display's metrics as the base context (not the app's own scaled resources) has them. */
	@JvmStatic fun getDisplayInfo(context: Context): DisplayMetrics {
		val base = if (context is android.content.ContextWrapper && context.baseContext != null) context.baseContext else context
		return DisplayMetrics().apply { setTo(base.resources.displayMetrics) }
	}
}
