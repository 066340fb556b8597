package _u5c5

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources

object AppUtils {
	/** The UI scale in percent of the system's: the app draws at the system's density. */
	@JvmStatic fun getScalePercent(): Int = 100

	/** The language code of the app's locale, e.g. "en". */
	@JvmStatic fun getLanguageCode(context: Context): String = context.resources.configuration.locales[0].language

	@JvmStatic fun appVersionName(context: Context): String? = try {
		context.packageManager.getPackageInfo(context.packageName, 0).versionName
	} catch (e: Exception) {
		null
	}

	/** Opens a web search for [term]. */
	@JvmStatic fun searchWeb(activity: Activity, term: String?) {
		try {
			activity.startActivity(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, term))
		} catch (e: Exception) {
			android.util.Log.e("AppUtils", "", e)
		}
	}
}
