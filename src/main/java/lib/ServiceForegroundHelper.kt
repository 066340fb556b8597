package lib

import android.app.Service
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.widget.StateBus

import unnamed.MediaNotificationHelper

import common.AlbumArtProvider as AAProvider

/**
 * Keeps the player service in the foreground with its notification and holds the wake lock
 * while a track plays. A pause leaves the foreground (the notification stays) unless the
 * service is to be kept (nextState 1).
 */
class ServiceForegroundHelper(
    @JvmField val core: PlayerServiceCore,
    @JvmField val lock: Any,
    @JvmField val tracks: TrackController,
    @JvmField val session: MediaSessionHelper,
    @JvmField val appStateBus: StateBus
) {

    @JvmField
    var playingWakeLock: PowerManager.WakeLock? = null

    @JvmField
    var tempWakeLock: PowerManager.WakeLock? = null

    @JvmField
    var artProvider: AAProvider? = null

    @JvmField
    var looper: Looper? = null

    /** True while the service is in the foreground because a track plays. */
    @JvmField
    @Volatile
    var isForegroundVolatile = false

    @JvmField
    var retryCount = 0

    private var keepAlive = false

    /** The player notification: the views, transport buttons and content intent it builds, and its channel. */
    private var notifications: MediaNotificationHelper? = null

    /** Creates the player notification on the player's looper, its art from the album art loader. */
    fun init() {
        notifications = MediaNotificationHelper(looper ?: Looper.getMainLooper(), core.service, artProvider ?: core.artProvider)
    }

    /**
     * Hands [what] (1 start foreground, 2 notify) for [track] to the notification, on its own thread: the
     * now-playing manager's entry of it, whose serial the art request carries.
     */
    private fun post(what: Int, track: TrackInfo, playing: Boolean) {
        val helper = notifications ?: return
        val entry = core.service.getCurrentTrackHolder()?.takeIf { it.path == track.path } ?: track
        helper.obtainMessage(what, if (playing) 1 else 0, 0, entry).sendToTarget()
        shown = true
    }

    /** Set while the notification shows: posted, and not removed. */
    private var shown = false

    /** A track loaded while paused (Next, Previous) takes the old one's place in the notification that stays. */
    fun onLoadedPaused(track: TrackInfo) {
        synchronized(lock) { if (shown) post(2, track, false) }
    }

    fun onResumed() {
        core.closeDialogsReceiver.requestFocus()
        synchronized(lock) {
            playingWakeLock?.acquire()
            keepAlive = false
            try {
                val track = tracks.track
                if (track != null) {
                    post(1, track, true)
                    isForegroundVolatile = true
                }
            } catch (t: Throwable) {
                retryCount++
                Log.e("PSForegroundHelper", "startForeground retry=$retryCount", t)
            }
        }
    }

    fun onPaused(nextState: Int, track: TrackInfo?) {
        synchronized(lock) {
            playingWakeLock?.release()
            keepAlive = nextState == 1
            if (isForegroundVolatile) {
                stopForegroundNow(false)
                if (track != null) post(2, track, false)
            }
        }
        core.scheduleIdleCheck()
    }

    fun isKeepingAlive(): Boolean = keepAlive

    /** Leaves the foreground, releases the playing wake lock and removes the notification. */
    fun stopForeground() {
        synchronized(lock) {
            playingWakeLock?.release()
            keepAlive = false
            stopForegroundNow(true)
        }
    }

    fun stopForegroundNow(remove: Boolean) {
        core.service.stopForeground(if (remove) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH)
        isForegroundVolatile = false
        if (remove) shown = false
    }
}
