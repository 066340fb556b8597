package _u5c5

import android.content.res.Configuration

import java.util.Formatter
import java.util.Locale

/** Brings the application's resources to the current default locale. */
object ResourceRefresher {
	/** One formatter reused by the main thread's string formatting; its buffer is emptied after each use. */
	@JvmField val formatter = Formatter(StringBuilder())

	@JvmStatic fun refresh() {
		val app = WeakAppHolder.appRef?.get() ?: return
		val res = app.resources
		val config = Configuration(res.configuration)
		config.setLocale(Locale.getDefault())
		@Suppress("DEPRECATION")
		res.updateConfiguration(config, res.displayMetrics)
	}
}
