package lib

import com.lanvobex.audioplayer.player.PlayerServiceCore

/** A plugin service that works with the player core once the core asks it to attach. */
interface CorePlugin {
    fun attachCore(core: PlayerServiceCore)
}
