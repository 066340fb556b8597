package common

import android.content.Context
import android.os.Build
import android.util.Log

/** The application's upgrade steps that stand apart from its version-by-version preference migration. */
object Migrations {
	/**
	 * The Android version changed since the last start (from [prevBuild]): the outputs' settings are validated again
	 * for the new version, saved, and the new version is recorded so the step runs once.
	 */
	@JvmStatic fun onBuildUpgrade(context: Context, prevBuild: Int) {
		Log.w("Migrations", "Android version changed " + prevBuild + " => " + Build.VERSION.SDK_INT + " " + context.packageName)
		for (prefix in Outputs.prefixes(true)) {
			Outputs.validate(OutputPrefs.forPrefix(prefix))
		}
		Outputs.saveAll()
		AppPrefKeys.lastSdkInt.set(Build.VERSION.SDK_INT)
		AppPrefKeys.store.save(false)
	}

	/**
	 * Steps of the version migration for installs older than 988 and 998. No file of the first commit says what they
	 * changed, so they change nothing; the steps around them in onVersionUpgrade still run.
	 */
	@JvmStatic fun migrateV988() {
	}

	@JvmStatic fun migrateV998() {
	}
}
