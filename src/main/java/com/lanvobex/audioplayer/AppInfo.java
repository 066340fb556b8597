package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's identity for a support message: its version and the hash of the certificate it is signed with.
 */
public final class AppInfo {
	/** "versionName/versionCode/signature hash in hex"; "unknown" when the package can't be read. */
	@SuppressWarnings("deprecation")
	public static String getVersionSign(Context context) {
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			final StringBuilder sb = new StringBuilder().append(pi.versionName).append('/').append(pi.versionCode);
			if(pi.signatures != null && pi.signatures.length > 0) {
				sb.append('/').append(Integer.toHexString(pi.signatures[0].hashCode()));
			}
			return sb.toString();
		} catch(PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	private AppInfo() {
	}
}
