package lib

import android.media.AudioManager

/** The volume ramp that follows an audio route change, and its state. */
class AudioRouteHelper(@JvmField val audioManager: AudioManager, @JvmField val handler: CoreHandler) {

    @JvmField
    @Volatile
    var isRamping = false

    @JvmField
    @Volatile
    var isPending = false

    @JvmField
    @Volatile
    var isReleased = false

    private val ramp = Runnable { isRamping = false }

    /** Stops a running or pending ramp. */
    fun cancelRamp() {
        handler.removeCallbacks(ramp)
        isRamping = false
        isPending = false
    }

    fun release() {
        cancelRamp()
        isReleased = true
    }
}
