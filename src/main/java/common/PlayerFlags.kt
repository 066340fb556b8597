package common

/** Switches of the player service's behaviour. */
object PlayerFlags {
	/** The media session is released on its own handler (API 33+) instead of at once. */
	@JvmField
	var asyncSessionRelease = true
}
