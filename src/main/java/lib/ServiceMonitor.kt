package lib

import android.app.Service

/** Runs [action] on [handler] once a minute while started, so a stuck service is noticed. */
class ServiceMonitor(@JvmField val service: Service, @JvmField val handler: CoreMsgHandler, @JvmField val action: CoreAction) {

    private val tick = object : Runnable {
        override fun run() {
            action.run()
            handler.postDelayed(this, 60000L)
        }
    }

    fun start() {
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 60000L)
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }
}
