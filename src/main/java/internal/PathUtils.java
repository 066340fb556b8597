package internal;

/**
 * Paths that name their volume by UUID, as "UUID:folder/file" ("primary" for the primary volume).
 */
public final class PathUtils {
	private PathUtils() {
	}

	/** The volume part of a UUID path: the text before the first ':'. */
	public static String getVolumeUuid(String path) {
		int i = path.indexOf(':');
		return i < 0 ? path : path.substring(0, i);
	}
}
