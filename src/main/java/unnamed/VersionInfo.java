package unnamed;

import android.os.Build;

/**
 * Build and platform levels read by the views: apiLevel is the platform's API level, flavor the
 * build flavor (0 for the base one, the one built here).
 */
public final class VersionInfo {
	/** The platform's API level; the art view fades as requested when it is above 0. */
	public static final int apiLevel = Build.VERSION.SDK_INT;

	/** The build flavor; page transitions keep the progress frames running only above 0. */
	public static final int flavor = 0;
}
