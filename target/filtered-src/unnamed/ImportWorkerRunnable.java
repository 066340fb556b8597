package unnamed;

import android.os.SystemClock;

final class ImportWorkerRunnable implements Runnable {
	final ImportDialogClickListener dialogListener;
	final AlertDialogWrapper dialog;
	ImportWorkerRunnable(ImportDialogClickListener dialogListenerz, AlertDialogWrapper dialogz) {
		dialogListener = dialogListenerz;
		dialog = dialogz;
	}
	/**
	 * Runs on its own thread. It waits 500 ms, imports, then posts the result through the main
	 * handler, since the dialog is updated there.
	 */
	@Override public final void run() {
		SystemClock.sleep(500);
		final int[] counts = PlaylistsImportTask.importPlaylists(dialogListener.clickListener.settingsHelper.settingsActivity, dialogListener.clickListener.settingsHelper.cacheHelper, false);
		dialogListener.clickListener.settingsHelper.mainHandler.post(new ImportResultRunnable(ImportWorkerRunnable.this, counts));
	}
}
