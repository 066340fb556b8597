package lib

import com.lanvobex.audioplayer.player.PlayerServiceCore

/** Sends message [what] to the core's message handler when run. */
class CoreAction(@JvmField val what: Int, @JvmField val core: PlayerServiceCore) : Runnable {
    override fun run() {
        core.uiHandler.sendEmptyMessage(what)
    }
}
