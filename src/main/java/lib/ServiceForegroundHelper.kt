package lib

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.widget.StateBus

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

    private val notificationManager =
        core.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Registers the notification channel of the player notification. */
    fun init() {
        if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(CHANNEL) == null) {
            val name = core.context.applicationInfo.loadLabel(core.context.packageManager)
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun onResumed() {
        core.closeDialogsReceiver.requestFocus()
        synchronized(lock) {
            playingWakeLock?.acquire()
            keepAlive = false
            try {
                core.service.startForeground(NOTIFICATION_ID, buildNotification(true))
                isForegroundVolatile = true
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
                if (track != null) notificationManager.notify(NOTIFICATION_ID, buildNotification(false))
            }
        }
        core.scheduleIdleCheck()
    }

    fun isKeepingAlive(): Boolean = keepAlive

    /** Leaves the foreground and removes the notification. */
    fun stopForeground() {
        synchronized(lock) {
            keepAlive = false
            stopForegroundNow(true)
        }
    }

    fun stopForegroundNow(remove: Boolean) {
        core.service.stopForeground(if (remove) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH)
        isForegroundVolatile = false
    }

    private fun buildNotification(playing: Boolean): Notification {
        val track = tracks.track
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(core.context, CHANNEL) else Notification.Builder(core.context)
        return builder
            .setSmallIcon(R.drawable.android_24dp)
            .setContentTitle(track?.title)
            .setContentText(track?.artist)
            .setLargeIcon(core.service.getCurrentTrack()?.bitmapAlbumArt)
            .setOngoing(playing)
            .build()
    }

    companion object {
        /** The channel and id of the player notification. */
        private const val CHANNEL = "main-1"
        private const val NOTIFICATION_ID = 1
    }
}
