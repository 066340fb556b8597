package com.lanvobex.audioplayer;

import android.app.ProgressDialog;

/** A screen told when the folder scan its settings started begins and ends, with the dialog that shows it. */
public interface ScanProgressListener {
	void onScanStarted(ProgressDialog dialog);

	void onScanFinished(ProgressDialog dialog);
}
