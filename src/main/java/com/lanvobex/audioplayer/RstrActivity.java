/*
 * Accepts only intents whose data URI uses the rstr scheme. Under the holder's lock it sends the
 * rNI command and then dispatches the intent, and the activity has no UI and closes at once.
 */
package com.lanvobex.audioplayer;

import _u5c5.AppContextHolder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/** Handles rstr scheme intents. No UI, finishes immediately. */
public final class RstrActivity extends Activity {
	public static void handleRstrIntent(Intent intent) {
		if (intent == null) return;
		Uri uri = intent.getData();
		if (uri == null) return;
		String scheme = uri.getScheme();
		if (scheme == null || !scheme.equals("rstr")) return;

		try {
			synchronized (AppContextHolder.lock) {
				AppContextHolder.sendCommand("rNI");
				AppContextHolder.dispatchIntent(0, intent);
			}
		} catch (Throwable th) {
			Log.e("RstrActivity", "", th);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state means the activity is being recreated, so its launch intent was already
		// handled and is not dispatched a second time.
		if (savedInstanceState == null) {
			handleRstrIntent(getIntent());
		}
		finish();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleRstrIntent(intent);
	}
}
