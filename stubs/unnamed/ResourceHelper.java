package unnamed;

/**
 * Stand-in for the code's hidden-constant lookup (values kept out of the source under numeric keys).
 * It decodes nothing: every key answers "no value" (0, null), which the callers already handle.
 */
public final class ResourceHelper {
	private ResourceHelper() {
	}

	public static int getInt(int key) {
		return 0;
	}

	public static String getString(int key) {
		return null;
	}
}
