package lib

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState

import com.lanvobex.audioplayer.player.PlayerServiceCore

/**
 * Keeps the player's media session up to date: the playing state and position, and the
 * current track's metadata.
 */
class MediaSessionHelper(
    @JvmField val core: PlayerServiceCore,
    @JvmField val handler: MainThreadHandler,
    @JvmField val uiHandler: CoreMsgHandler,
    @JvmField val workHandler: CoreHandler
) {
    @JvmField var mediaSession: MediaSessionWrapper? = null
    @JvmField var sessionToken: MediaSession.Token? = null
    @JvmField var controllerInfo: MediaController? = null
    @JvmField var metaHandler: SessionMetaHandler? = null
    /** Metadata waiting for the session (set while none is attached). */
    @JvmField var pendingMetadata: MediaMetadata? = null
    @JvmField var callbackHolder: SessionHelper? = null

    private fun platform(): MediaSession? = (mediaSession?.impl as? MediaSessionImpl)?.session

    /** [state] is the player's: 1 playing, 2 paused, anything else stopped. */
    fun updatePlaybackState(state: Int, extras: Any?, buffering: Boolean, force: Boolean) {
        val session = platform() ?: return
        val s = when {
            buffering -> PlaybackState.STATE_BUFFERING
            state == 1 -> PlaybackState.STATE_PLAYING
            state == 2 -> PlaybackState.STATE_PAUSED
            else -> PlaybackState.STATE_STOPPED
        }
        val position = core.foregroundHelper.getPosition(null).toLong()
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                        PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO or
                        PlaybackState.ACTION_PLAY_FROM_MEDIA_ID or PlaybackState.ACTION_PLAY_FROM_SEARCH)
                .setState(s, position, if (s == PlaybackState.STATE_PLAYING) 1f else 0f)
                .build()
        )
    }

    /** Puts [track] on the session, through the meta handler when there is one. */
    fun updateMetadata(track: TrackInfo?) {
        val meta = metaHandler
        if (meta != null) {
            meta.obtainMessage(if (track == null) 1 else 2, track).sendToTarget()
            return
        }
        val session = platform()
        val data = track?.let { metadataOf(it) }
        if (session == null) pendingMetadata = data else session.setMetadata(data)
    }

    /** Leaves the session: [flags] 1 also releases the platform session. */
    fun release(flags: Int, keepActive: Boolean) {
        val session = platform() ?: return
        session.setCallback(null)
        if (!keepActive) session.isActive = false
        if ((flags and 1) != 0) session.release()
    }

    /** The service goes: the session is released for good. */
    fun close() = release(1, false)

    companion object {
        @JvmStatic
        fun metadataOf(track: TrackInfo): MediaMetadata = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, track.title ?: track.fileName)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, track.getDurationMs().toLong())
            .build()
    }
}
