package lib

import android.media.MediaMetadata
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.lanvobex.audioplayer.player.PlayerServiceCore

/** Puts the track's metadata on the session off the player thread: 2 sets it (obj the track), 1 clears it. */
class SessionMetaHandler(@JvmField val core: PlayerServiceCore, looper: Looper, @JvmField val session: MediaSessionWrapper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        val platform = (session.impl as? MediaSessionImpl)?.session ?: return
        when (msg.what) {
            1 -> platform.setMetadata(null)
            2 -> platform.setMetadata(MediaSessionHelper.metadataOf(msg.obj as TrackInfo))
        }
    }
}
