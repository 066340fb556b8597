package _u5c5

import android.content.Context

import java.io.File

/** The crash reports ("*.stacktrace" files in the app's files folder). */
class ErrorReporter(@JvmField val context: Context) {
	/** The path of the reports' folder, or null when it cannot be found; "has.stacktrace" there marks a new report. */
	fun getStacktraceDir(): String? = try {
		context.filesDir.absolutePath
	} catch (t: Throwable) {
		null
	}

	fun getReportDir(): String? = getStacktraceDir()

	/** The names of the reports in [getReportDir]; empty when there are none. */
	fun getReportFiles(): Array<String> = getReportDir()?.let { File(it).list { _, name -> name.endsWith(".stacktrace") } } ?: arrayOf()
}
