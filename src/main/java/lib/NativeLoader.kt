package lib

import common.AppState

/** Whether the audio core's native library is loaded (the application loads it). */
object NativeLoader {
    @JvmStatic
    fun isLibLoaded(): Boolean = AppState.isLoaded()
}
