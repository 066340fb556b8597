package lib

/** Joins the session to the core: its callback and its first playback state. */
class SessionSetupTask(@JvmField val helper: MediaSessionHelper, @JvmField val session: MediaSessionWrapper) : Runnable {
    override fun run() {
        val platform = (session.impl as? MediaSessionImpl)?.session ?: return
        val callback = SessionHelper(helper.core, helper.core.context)
        helper.callbackHolder = callback
        platform.setCallback(callback, helper.handler)
        helper.updatePlaybackState(helper.core.getPlayerState(), null, false, false)
    }
}
