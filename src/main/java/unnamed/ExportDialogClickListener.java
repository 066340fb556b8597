/*
 * Positive-button handler of the export dialog: it refuses to export while a scan is running, and
 * otherwise starts a worker thread that does the export.
 */
package unnamed;

import android.content.DialogInterface;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

final class ExportDialogClickListener implements DialogInterface.OnClickListener {
	final PlaylistsExportClickListener clickListener;
	ExportDialogClickListener(PlaylistsExportClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override public final void onClick(DialogInterface dialogIface, int which) {
		// The dialog must be an AlertDialogWrapper, because the title and message are set through
		// it.
		AlertDialogWrapper dialog = (AlertDialogWrapper) dialogIface;
		// only while no scan is running
		if( ScanDispatcherService.getScanState() != 0 ) {
			// A scan is running, so nothing is exported and the dialog only shows a message.
			dialog.setMessage(2131230779);
			return;
		}
		dialog.setTitle(2131230964);
		// The export runs on its own thread so the UI thread is not blocked, and the worker posts
		// the result back.
		Thread workerThread = new Thread(new ExportWorkerRunnable(ExportDialogClickListener.this, dialog));
		workerThread.start();
	}
}
