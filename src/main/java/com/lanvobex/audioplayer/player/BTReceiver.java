package com.lanvobex.audioplayer.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.os.Build;

/**
 * Follows the Bluetooth A2DP output: when its playing state or its codec changed last, and the
 * codec config that the system reported.
 */
public class BTReceiver extends BroadcastReceiver {
	private static volatile long lastBluetoothTime;
	private static volatile BluetoothCodecConfig currentCodecConfig;

	/** The time (System.currentTimeMillis) of the last A2DP broadcast, 0 when none came. */
	public static long getLastBluetoothTime() {
		return lastBluetoothTime;
	}

	/** The codec config of the last codec status the system sent, or null. */
	public static BluetoothCodecConfig getCurrentCodecConfig() {
		return currentCodecConfig;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		lastBluetoothTime = System.currentTimeMillis();
		if(Build.VERSION.SDK_INT >= 33 && "android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED".equals(intent.getAction())) {
			BluetoothCodecStatus status = intent.getParcelableExtra(BluetoothCodecStatus.EXTRA_CODEC_STATUS, BluetoothCodecStatus.class);
			currentCodecConfig = status != null ? status.getCodecConfig() : null;
		}
	}
}
