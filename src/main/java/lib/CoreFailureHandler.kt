package lib

import com.lanvobex.audioplayer.player.PlayerServiceCore

/** What happens when the player core can't start because its native library isn't loaded. */
object CoreFailureHandler {
    @JvmStatic
    fun onLoadFailed(core: PlayerServiceCore) {
        EventLog.log(1, "PlayerServiceCore", "LOAD_FAILED", "native library not loaded, service=${core.service}")
    }
}
