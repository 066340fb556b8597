/*
 * Runnable that MediaRouteButton posts to start the route controller activity from the button's
 * activity, logging any Throwable instead of letting it propagate.
 */
package com.lanvobex.widget.player;

import android.content.Intent;
import android.util.Log;

import unnamed.UiUtils;

final class ControllerLauncher implements Runnable {
	private Intent intent;
	private MediaRouteButton button;

	ControllerLauncher(MediaRouteButton button, Intent intent) {
		this.button = button;
		this.intent = intent;
	}

	@Override
	public final void run() {
		try {
			UiUtils.requireActivity(button.getContext()).startActivityForResult(intent, 0);
		} catch(Throwable t) {
			Log.e("MediaRouteButton", "", t);
		}
	}
}
