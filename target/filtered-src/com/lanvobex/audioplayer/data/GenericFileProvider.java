package com.lanvobex.audioplayer.data;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.support.v4.content.FileProvider;
import android.util.Log;

/**
 * FileProvider that logs and ignores any failure while attaching its provider info.
 */
public class GenericFileProvider extends FileProvider {
	@Override public void attachInfo(Context context, ProviderInfo info) {
		try {
			super.attachInfo(context, info);
		} catch (Throwable t) {
			// Throwable covers Errors too; the message is empty, so only the stack trace
			// identifies the failure.
			Log.e("GenericFileProvider", "", t);
		}
	}
}
