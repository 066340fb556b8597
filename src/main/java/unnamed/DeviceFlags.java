package unnamed;

/**
 * Device-family switches read by the output defaults and the views. No family is listed yet, so
 * the quirk flags are off; haptics follow DeviceQuirks.
 */
public final class DeviceFlags {
	/** The wired output of the hi-res output plugin is not ducked on this device family. */
	public static final boolean enabled = false;

	/** Pinned shortcuts work only from Android 9 on this device family. */
	public static final boolean limitedShortcuts = false;

	/** Buttons give haptic feedback. */
	public static boolean hapticsEnabled = DeviceQuirks.hapticFeedbackEnabled;
}
