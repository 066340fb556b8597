package lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes the app's ACTION_FOREGROUND_PROTECTOR broadcast on the player thread: a service that is
 * to stay in the foreground gets its notification back.
 */
class ForegroundProtectorReceiver(@JvmField val handler: CoreHandler) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val core = handler.core
        if (core.destroyed) return
        if (core.getPlayerState() == 1) core.outputHelper.onResumed()
    }
}
