package common

/** Releases the session of [holder] and clears the holder: the async release of PlayerService.onDestroy. */
class MediaSessionRelease(@JvmField val holder: MediaSessionHolder) : Runnable {
	override fun run() {
		holder.handle?.close()
		holder.handle = null
	}
}
