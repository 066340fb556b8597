package com.lanvobex.equalizer;

import android.app.Activity;

final class UnlockTask implements Runnable {
	private EqApplication app;
	private Activity activity;

	UnlockTask(EqApplication app) {
		this.app = app;
		activity = null;
	}

	@Override
	public final void run() {
		app.unlock(activity);
	}
}
