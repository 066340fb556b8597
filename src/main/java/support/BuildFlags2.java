package support;

/**
 * Flags of the build and of the screen the app runs on; the screen flags are set once by the application at start.
 */
public final class BuildFlags2 {
	private BuildFlags2() {
	}

	/** A debug build; the app is built for release. */
	public static final boolean DEBUG = false;

	public static boolean isLargeScreen;
	public static boolean isTallScreen;
	public static boolean isBigScreen;
	public static boolean isHugeScreen;
}
