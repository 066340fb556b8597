package lib

import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat

/** The platform media session of the player and its token. */
class MediaSessionImpl(@JvmField val session: MediaSession?) {
    @JvmField
    val token: MediaSessionCompat.Token? = session?.let { MediaSessionCompat.Token.fromToken(it.sessionToken) }
}
