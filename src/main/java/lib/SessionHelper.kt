package lib

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent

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

    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        @Suppress("DEPRECATION")
        val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        if (event == null || event.action != KeyEvent.ACTION_DOWN) return super.onMediaButtonEvent(mediaButtonIntent)
        when (event.keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> command(1)
            else -> return super.onMediaButtonEvent(mediaButtonIntent)
        }
        return true
    }
}
