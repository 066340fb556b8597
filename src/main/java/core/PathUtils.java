package core;

/**
 * Names made from paths and permission strings.
 */
public final class PathUtils {
	private PathUtils() {
	}

	/** The last part of a dotted name, lower case, for resource names: "android.permission.POST_NOTIFICATIONS" gives "post_notifications". */
	public static String sanitize(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
	}
}
