package misc;

import android.app.Activity;

/** Activity requests made on behalf of a dialog's sender. */
public final class DisplayModeUtils {
	/** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
	public static void requestPermissions(Activity activity, String[] permissions) {
		activity.requestPermissions(permissions, 0);
	}
}
