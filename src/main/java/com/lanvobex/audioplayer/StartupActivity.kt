package com.lanvobex.audioplayer

import com.lanvobex.audioplayer.common.BaseStartupActivity

/**
 * The launcher activity (MAIN/LAUNCHER in the manifest; widgets, shortcuts and settings open it by this name): the
 * startup gate of BaseStartupActivity, which hands on to MainActivity. The older StartupActivity.java (to
 * ListActivity) stays out of the build.
 */
class StartupActivity : BaseStartupActivity() {
	companion object {
		/** Set once the library is known to hold folders, so the directory scan's emptiness check asks no more */
		@JvmField var libraryNotEmpty = false
	}
}
