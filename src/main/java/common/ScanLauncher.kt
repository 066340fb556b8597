package common

import android.content.ComponentName
import android.content.Context

import com.lanvobex.audioplayer.scanner.ScanDispatcherService

/**
 * Starts the library scan on the scan service (ScanDispatcherService). A folder scan ([dirs]) is followed by the tag
 * scan; without it only the tags are scanned. The service runs every scan in the background and announces it itself,
 * so [silent] and [blocking] only name what the caller asked for.
 */
object ScanLauncher {
	@JvmStatic fun startScan(context: Context, cause: String, eraseTags: Boolean, silent: Boolean, fastScan: Boolean,
			onlyIfEmptyDb: Boolean, blocking: Boolean, fullRescan: Boolean, tagsOnly: Boolean, dirs: Boolean) {
		if (dirs && !tagsOnly) {
			ScanDispatcherService.startDirScan(context, cause, onlyIfEmptyDb, fastScan, eraseTags, fullRescan)
		} else {
			ScanDispatcherService.startTagScan(context, cause)
		}
	}

	@JvmStatic fun scanServiceComponent(context: Context): ComponentName = ComponentName(context, ScanDispatcherService::class.java)
}
