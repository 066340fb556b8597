package _u5c5

import android.content.Context

/** Loads the app's native libraries by name; [minSdk] is the lowest Android version they were built for. */
class LibraryLoader(@JvmField val minSdk: Int) {
	fun loadLibrary(context: Context, name: String) {
		System.loadLibrary(name)
	}
}
