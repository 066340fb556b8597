package internal;

/**
 * Storage access state and path checks.
 */
public final class StorageHelper {
	private StorageHelper() {
	}

	/** How many folder grants the user gave while the app runs. */
	public static int grantCount;

	/** A full uri ("content://..."), not a path below a root */
	public static boolean isAbsolutePath(String path) {
		return path != null && path.contains("://");
	}

	/** A path that names its volume by UUID ("1234-ABCD:Music"), not a file-system path. */
	public static boolean isUuidPath(String path) {
		if (path == null || path.startsWith("/")) return false;
		int colon = path.indexOf(':');
		int slash = path.indexOf('/');
		return colon > 0 && (slash < 0 || slash > colon);
	}
}
