package lib

import android.os.SystemClock

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.widget.StateBus

/**
 * Pauses playback after a number of seconds, or with play-to-end at the end of the track that
 * plays then. Its seconds and flag go to the player state through msg_player_sleep_timer.
 */
class SleepTimer(@JvmField val core: PlayerServiceCore, @JvmField val handler: CoreHandler, @JvmField val stateBus: StateBus) {

    @JvmField
    @Volatile
    var isRunning = false

    private var playToEnd = false

    private val expire = Runnable {
        val track = core.crossfadeHelper.track
        if (playToEnd && track != null) {
            // The pause comes when the current track ends
            val left = track.getDurationMs() - core.foregroundHelper.getPosition(null)
            playToEnd = false
            if (left > 0) {
                handler.postDelayed(this.pause, left.toLong())
                return@Runnable
            }
        }
        pause.run()
    }

    private val pause = Runnable {
        isRunning = false
        stateBus.getStateMsgBus().post(R.id.msg_player_sleep_timer, 0, 0, null)
        core.pausePlaying(2, 0, "sleep_timer", true, false)
    }

    /** Starts the timer for [seconds]; 0 with [playToEnd] pauses at the end of the current track, else 0 or less only cancels. */
    fun start(seconds: Int, playToEnd: Boolean) {
        cancel()
        if (seconds < 0 || seconds == 0 && !playToEnd) return
        this.playToEnd = playToEnd
        isRunning = true
        handler.postAtTime(expire, SystemClock.uptimeMillis() + seconds * 1000L)
        stateBus.getStateMsgBus().post(R.id.msg_player_sleep_timer, seconds, if (playToEnd) 1 else 0, null)
    }

    fun cancel() {
        handler.removeCallbacks(expire)
        handler.removeCallbacks(pause)
        if (isRunning) {
            isRunning = false
            stateBus.getStateMsgBus().post(R.id.msg_player_sleep_timer, 0, 0, null)
        }
    }
}
