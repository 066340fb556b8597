/*
 * Export worker that runs on its own thread: it calls the helper's export() and posts the
 * resulting count to the main handler as an ExportResultRunnable.
 */
package unnamed;

import android.os.SystemClock;

final class ExportWorkerRunnable implements Runnable {
	final ExportDialogClickListener dialogListener;
	final AlertDialogWrapper dialog;
	ExportWorkerRunnable(ExportDialogClickListener dialogListener, AlertDialogWrapper dialog) {
		this.dialogListener = dialogListener;
		this.dialog = dialog;
	}
	@Override public final void run() {
		// This 500 ms pause holds only this worker thread and never the UI thread.
		SystemClock.sleep(500);
		final int count = dialogListener.clickListener.settingsHelper.export();
		// Posting through mainHandler moves the dialog update back onto the UI thread.
		dialogListener.clickListener.settingsHelper.mainHandler.post(new ExportResultRunnable(ExportWorkerRunnable.this, count));
	}
}
