package unnamed;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

/**
 * Runs only when the erase-and-rescan dialog is confirmed, and starts the directory scan.
 */
final class EraseConfirmRunnable implements Runnable {
	final EraseAndRescanClickListener listener;
	EraseConfirmRunnable(EraseAndRescanClickListener erase_and_rescanClickListener) {
		listener = erase_and_rescanClickListener;
	}

	@Override public final void run() {
		ScanDispatcherService.startDirScan(listener.settingsHelper.settingsActivity, "pref erase_and_rescan", false, false, true, true);
	}
}
