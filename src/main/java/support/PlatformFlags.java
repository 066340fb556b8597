package support;

import android.os.Build;

/**
 * Flags of the build and of the screen the app runs on; the screen flags are set once by the application at start.
 */
public final class PlatformFlags {
	private PlatformFlags() {
	}

	/** A debug build; the app is built for release. */
	public static final boolean DEBUG = false;

	/** Android 11 and later keep each app to its own folders on shared storage. */
	public static final boolean scopedStorage = Build.VERSION.SDK_INT >= 30;
	/** Devices that need the skin change put off after a resume; none is listed. */
	public static final boolean needsResumeDelay = false;

	/** The tile's label: title and artist/album in one line instead of a subtitle; none of the three is set. */
	public static final boolean compactLabel = false;
	public static final boolean simpleTitle = false;
	public static final boolean oldTileApi = false;

	public static boolean isLargeScreen;
	public static boolean isTallScreen;
	public static boolean isBigScreen;
	public static boolean isHugeScreen;
}
