package common;

import android.content.Context;

import com.lanvobex.utils.AUtils;

/** Names a bus id for an error message: its hex value and its resource name. */
public final class BusIdFormatter {
	public static CharSequence format(Context ctx, int busId) {
		return "0x" + Integer.toHexString(busId) + ' ' + AUtils.getResourceName(ctx, busId);
	}
}
