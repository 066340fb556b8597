package unnamed;

import com.lanvobex.audioplayer.R;

/**
 * Posted to the main thread to show the import count. Only counts[0] is used, and null counts show
 * 0.
 */
final class ImportResultRunnable implements Runnable {
	final ImportWorkerRunnable worker;
	final int[] counts;
	ImportResultRunnable(ImportWorkerRunnable wrkr, int[] countsz) {
		worker = wrkr;
		counts = countsz;
	}
	@Override public final void run() {
		String msg = worker.dialogListener.clickListener.settingsHelper.settingsActivity.getString(R.string.playlists_imported, (counts != null ? counts[0] : 0));
		worker.dialog.setMessage(msg);
	}
}
