package com.lanvobex.audioplayer

import com.lanvobex.audioplayer.common.BaseStartupActivity

/**
 * The launcher activity (MAIN/LAUNCHER in the manifest; widgets, shortcuts and settings open it by this name): the
 * startup gate of BaseStartupActivity, which hands on to MainActivity. The older StartupActivity.java (to
 * ListActivity) stays out of the build.
 */
class StartupActivity : BaseStartupActivity()
