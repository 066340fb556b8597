package lib

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore

/**
 * The player thread's work handler: the intents PlayerService forwards and the core's own
 * upkeep (start, idle check, teardown).
 */
class CoreHandler(looper: Looper, @JvmField val core: PlayerServiceCore) : Handler(looper) {

    /** Set at teardown; messages that still arrive are dropped. */
    @JvmField
    @Volatile
    var isQuit = false

    override fun handleMessage(msg: Message) {
        if (isQuit) return
        when (msg.what) {
            // An intent with an action, from PlayerService.onStartCommand
            1 -> {
                val intent = msg.obj as Intent?
                core.processIntent(intent?.action, intent)
            }
            // Sent to the front of the queue by the core's constructor
            11 -> core.initialize()
            // PlayerService.onDestroy sends it and then waits for this thread to end; destroy
            // sets isQuit, so the repeats are dropped
            14 -> core.destroy()
            // Idle check: a service that plays nothing and that no one is bound to stops
            15 -> if (core.getPlayerState() != 1 && !core.serviceBound) core.service.stopSelf()
            // Unbound: the idle check is scheduled
            16 -> core.scheduleIdleCheck()
            // Bound: a pending idle check is dropped, and the screens hear that a client connected
            17 -> {
                removeMessages(15)
                core.playerMsgBus.post(R.id.msg_player_service_connected, 0, 0, null)
            }
        }
    }
}
