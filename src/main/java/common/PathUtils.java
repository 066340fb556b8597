package common;

/**
 * Path helpers of the scanners and providers.
 */
public final class PathUtils {
	private PathUtils() {
	}

	/**
	 * The path with repeated '/' joined into one and without a leading or trailing '/': "/a//b/"
	 * gives "a/b", "/" and "" give "".
	 */
	public static String normalize(String path) {
		final StringBuilder sb = new StringBuilder(path.length());
		for (int i = 0, len = path.length(); i < len; i++) {
			final char c = path.charAt(i);
			if (c == '/' && (sb.length() == 0 || sb.charAt(sb.length() - 1) == '/')) continue;
			sb.append(c);
		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/** Throws unless called on the main thread (the cast session and its clients live there). */
	public static void checkMainThread() {
		if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) throw new IllegalStateException("Must be called from the main thread.");
	}

	/** Throws IllegalStateException with message unless state holds. */
	public static void checkState(String message, boolean state) {
		if (!state) throw new IllegalStateException(message);
	}
}
