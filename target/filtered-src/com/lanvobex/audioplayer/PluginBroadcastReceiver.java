package com.lanvobex.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PluginBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Accepts every broadcast without acting on it.
	 */
	@Override
	public void onReceive( Context context, Intent intent) {
	}
}
