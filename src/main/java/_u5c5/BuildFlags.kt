package _u5c5

/** How this build was made. */
object BuildFlags {
	@JvmField val buildType = "release"
	/** The build draws nothing through EGL at start. */
	@JvmField val useEgl = false
}
