package lib

import android.content.Intent
import android.media.session.MediaSession

import com.lanvobex.audioplayer.player.PlayerMediaButtonReceiver
import com.lanvobex.audioplayer.player.PlayerServiceCore

/**
 * The media session's callback: transport controls and media buttons become the public API's
 * commands of [target] (1 toggle, 2 pause, 3 play, 4 next, 5 previous, 15 seek).
 */
class SessionHelper(@JvmField @Volatile var target: PlayerServiceCore?) : MediaSession.Callback() {

    private fun command(cmd: Int, intent: Intent? = null) {
        val core = target ?: return
        core.tempCache.post { core.handleApiCommand(cmd, intent, false, "media_session") }
    }

    override fun onPlay() = command(3)

    override fun onPause() = command(2)

    override fun onStop() = command(2)

    override fun onSkipToNext() = command(4)

    override fun onSkipToPrevious() = command(5)

    override fun onSeekTo(pos: Long) = command(15, Intent().putExtra("pos", (pos / 1000).toInt()))

    /** Media buttons go through the media button receiver's clicks and long presses, as the broadcast ones do. */
    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        val core = target ?: return false
        PlayerMediaButtonReceiver.handleMediaButton(core.service.application, mediaButtonIntent)
        return true
    }
}
