/*
 * Runs on the main thread after an export and puts the count of exported playlists into the dialog
 * as a localized message.
 */
package unnamed;

import com.lanvobex.audioplayer.R;

final class ExportResultRunnable implements Runnable {
	final ExportWorkerRunnable worker;
	final int count;
	ExportResultRunnable(ExportWorkerRunnable worker, int count) {
		this.worker = worker;
		this.count = count;
	}
	@Override public final void run() {
		String msg = worker.dialogListener.clickListener.settingsHelper.settingsActivity.getString(R.string.playlists_exported, count);
		worker.dialog.setMessage(msg);
	}
}
