package _u5c5

import android.content.res.Configuration

import java.util.Locale

/** Brings the application's resources to the current default locale. */
object ResourceRefresher {
	@JvmStatic fun refresh() {
		val app = WeakAppHolder.appRef?.get() ?: return
		val res = app.resources
		val config = Configuration(res.configuration)
		config.setLocale(Locale.getDefault())
		@Suppress("DEPRECATION")
		res.updateConfiguration(config, res.displayMetrics)
	}
}
