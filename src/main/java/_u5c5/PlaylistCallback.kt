package _u5c5

import common.LibraryPrefs
import common.PlayerPrefs
import common.UiPrefs

/** Work for the application's main-thread hook; kind 1 writes out the preference changes the start made. */
class PlaylistCallback(@JvmField val kind: Int, @JvmField val app: android.content.Context) : Runnable {
	override fun run() {
		if (kind != 1) return
		PlayerPrefs.instance.save(false)
		UiPrefs.save(false)
		LibraryPrefs.instance.save(false)
	}
}
