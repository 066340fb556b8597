package unnamed;

import android.content.DialogInterface;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

final class ImportDialogClickListener implements DialogInterface.OnClickListener {
	final PlaylistsImportClickListener clickListener;
	ImportDialogClickListener(PlaylistsImportClickListener clickListenerz) {
		clickListener = clickListenerz;
	}

	/**
	 * Casts to AlertDialogWrapper, so it may only be attached to that dialog type. The import runs
	 * on a new thread, and the same dialog later shows the result.
	 */
	@Override public final void onClick(DialogInterface dialogIface, int which) {
		AlertDialogWrapper dialog = (AlertDialogWrapper) dialogIface;
		// only while no scan is running
		if( ScanDispatcherService.getScanState() != 0 ) {
			dialog.setMessage(2131230779);
			return;
		}
		dialog.setTitle(R.string.wait_);
		Thread workerThread = new Thread(new ImportWorkerRunnable(ImportDialogClickListener.this, dialog));
		workerThread.start();
	}
}
