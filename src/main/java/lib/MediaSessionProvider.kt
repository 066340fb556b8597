package lib

import android.content.Context
import android.media.session.MediaSession
import android.support.v4.media.session.B

import common.MediaSessionHolder

import internal.MediaSessionHandle

/**
 * Makes the player's media session once and hands out its wrapper; the player state holds it
 * as state_player_media_session.
 */
class MediaSessionProvider(context: Context) : MediaSessionHolder() {

    private val wrapper: MediaSessionWrapper

    init {
        val session = MediaSession(context, "PlayerService")
        // Until the player's core takes it (SessionSetupTask), a controller's command starts the player
        session.setCallback(SessionHelper(null, context.applicationContext), android.os.Handler(android.os.Looper.getMainLooper()))
        val controller = B()
        controller.В = session.controller
        val handle = MediaSessionHandle()
        handle.controller = controller
        wrapper = MediaSessionWrapper(MediaSessionImpl(session), handle)
        this.handle = wrapper
    }

    fun getWrapper(): MediaSessionWrapper = wrapper
}
