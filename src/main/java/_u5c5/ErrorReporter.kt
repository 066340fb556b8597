package _u5c5

import android.content.Context

import java.io.File

/** The crash reports ("*.stacktrace" files in the app's files folder). */
class ErrorReporter(@JvmField val context: Context) {
	/** The folder of the reports, or null when it cannot be found. */
	fun getReportDir(): File? = try {
		context.filesDir
	} catch (t: Throwable) {
		null
	}

	/** The names of the reports in [getReportDir]; empty when there are none. */
	fun getReportFiles(): Array<String> = getReportDir()?.list { _, name -> name.endsWith(".stacktrace") } ?: arrayOf()
}
