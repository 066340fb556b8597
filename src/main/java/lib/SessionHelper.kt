package lib

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log

import com.lanvobex.audioplayer.player.PlayerMediaButtonReceiver
import com.lanvobex.audioplayer.player.PlayerServiceCore

import unnamed.PlayerConstants
import unnamed.RestLibrary

/**
 * The media session's callback: transport controls and media buttons become the public API's
 * commands of [target] (1 toggle, 2 pause, 3 play, 4 next, 5 previous, 15 seek, 20 open a
 * library uri), a search the player's MEDIA_PLAY_FROM_SEARCH. Without a running player (null
 * [target]) each is a start of the player service with that intent.
 */
class SessionHelper(@JvmField @Volatile var target: PlayerServiceCore?, @JvmField val context: Context) : MediaSession.Callback() {

    private fun send(intent: Intent) {
        val core = target
        if (core != null) {
            core.tempCache.post { core.processIntent(intent.action, intent) }
            return
        }
        intent.component = PlayerConstants.PLAYER_SERVICE
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        } catch (t: Throwable) {
            Log.w("SessionHelper", "", t)
        }
    }

    private fun command(cmd: Int, intent: Intent = Intent()) =
        send(intent.setAction("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", cmd).putExtra("src", "media_session"))

    override fun onPlay() = command(3)

    override fun onPause() = command(2)

    override fun onStop() = command(2)

    override fun onSkipToNext() = command(4)

    override fun onSkipToPrevious() = command(5)

    override fun onSeekTo(pos: Long) = command(15, Intent().putExtra("pos", (pos / 1000).toInt()))

    /** A browser's media id is its library uri less the library's root ("___empty" is the browser's "play the last song"). */
    override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) =
        if (mediaId == "___empty") onPlay()
        else command(20, Intent().setData(Uri.parse(RestLibrary.get(context).rootUri.toString() + mediaId)))

    override fun onPlayFromSearch(query: String?, extras: Bundle?) =
        send(Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra("query", query))

    /** Media buttons go through the media button receiver's clicks and long presses, as the broadcast ones do. */
    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        PlayerMediaButtonReceiver.handleMediaButton(context.applicationContext, mediaButtonIntent)
        return true
    }
}
