package com.lanvobex.audioplayer.widgetpackcommon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WidgetPAPIReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Retargets the received intent to WidgetUpdaterService, keeping its action, so the
		// service schedules an update.
		context.startService(intent.setComponent(new ComponentName(context.getPackageName(),
					"com.lanvobex.audioplayer.widgetpackcommon.WidgetUpdaterService")));
	}
}
