package com.lanvobex.audioplayer.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.UiUtils;

/** DebugReceiver logs received intents and their extras, for debug purposes */
public class DebugReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context ctx, Intent intent) {
		// Logged at warning level; getExtras() returns null when the intent carries no extras.
		Log.w("DebugReceiver", "intent=" + intent + " extras=" + UiUtils.bundleToString(intent.getExtras()));
	}
}
