package lib

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.lanvobex.audioplayer.player.PlayerServiceCore

/** Watches the output while a track plays: message 2 (resumed) posts the playing state again. */
class OutputHandler(looper: Looper, @JvmField val core: PlayerServiceCore) : Handler(looper) {

    @JvmField
    @Volatile
    var active = true

    fun isActive(): Boolean = active

    override fun handleMessage(msg: Message) {
        if (msg.what == 2 && !core.destroyed) core.crossfadeHelper.postState()
    }
}
