package com.lanvobex.audioplayer.data;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The device's side of a support message: screen and language, the lines the message's own Build lines leave out.
 */
public final class DeviceInfo {
	public static void appendDeviceInfo(Context context, StringBuilder sb) {
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		sb.append("Screen: ").append(dm.widthPixels).append('x').append(dm.heightPixels).append(" dpi=").append(dm.densityDpi).append("\n");
		sb.append("Locale: ").append(Locale.getDefault()).append("\n");
	}

	private DeviceInfo() {
	}
}
