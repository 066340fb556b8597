package lib

import android.os.Handler
import android.os.Looper

/** The player's media session as the screens and the core share it: [impl] is its MediaSessionImpl, [controllerHolder] the handle of its controller. */
class MediaSessionWrapper(@JvmField val impl: Any?, @JvmField val controllerHolder: Any?) {

    fun setActive(active: Boolean) {
        (impl as? MediaSessionImpl)?.session?.isActive = active
    }

    /** Releases the platform session. */
    fun close() {
        (impl as? MediaSessionImpl)?.session?.release()
    }

    /** Runs [task] (which releases) on [handler], or on the main thread when null. */
    fun releaseWith(task: Runnable, handler: Handler?) {
        (handler ?: Handler(Looper.getMainLooper())).post(task)
    }
}
