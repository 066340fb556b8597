/*
 * Confirm action of the erase and rescan dialog: it starts a directory scan through the scan
 * dispatcher service, tagged with a source string and passing four boolean flags.
 */
package unnamed;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

final class EraseConfirmRunnable implements Runnable {
	final EraseAndRescanClickListener listener;
	EraseConfirmRunnable(EraseAndRescanClickListener listener) {
		this.listener = listener;
	}

	@Override public final void run() {
		ScanDispatcherService.startDirScan(listener.settingsHelper.settingsActivity, "pref erase_and_rescan", false, false, true, true);
	}
}
