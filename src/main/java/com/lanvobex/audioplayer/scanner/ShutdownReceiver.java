package com.lanvobex.audioplayer.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The device shuts down: the directory scan stops where it is, without committing, and no scan
 * starts afterwards.
 */
final class ShutdownReceiver extends BroadcastReceiver {
	final DirectoryScanService service;

	ShutdownReceiver(DirectoryScanService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DirectoryScanService.shuttingDown = true;
		service.aborted = true;
	}
}
