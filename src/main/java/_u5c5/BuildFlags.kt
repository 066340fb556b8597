package _u5c5

/** How this build was made. */
object BuildFlags {
	@JvmField val buildType = "release"
	/** The build draws nothing through EGL at start. */
	@JvmField val useEgl = false
	/** The build lays its windows out edge to edge on Android 15 (it targets SDK 34, so the system does not force it). */
	@JvmField val edgeToEdgeFlag = false
	/** The build's windows leave fitting to the system bars to their own views. */
	@JvmField val fitsWindowsFlag = false
}
