package lib

import android.os.Handler
import android.os.HandlerThread
import android.os.Message

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.widget.StateBus

import common.AlbumArtProvider as AAProvider

/**
 * The core's handler for what the screens show, on its own thread: 5 posts the DSP's state
 * after a change (and has the public API send EQU_CHANGED), 6 refreshes the playing state for a screen that comes on, 7 keeps the last
 * track (obj) when the service goes.
 */
class PlayerHandler(
    @JvmField val core: PlayerServiceCore,
    @JvmField val artProvider: AAProvider,
    @JvmField val appStateBus: StateBus
) : Handler(startThread()) {

    @JvmField
    @Volatile
    var isScreenOn = true

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            5 -> core.foregroundHelper.getDsp()?.let { dsp ->
                core.playerMsgBus.postFrom(dsp, R.id.msg_dsp_eq_changed, 0, 0, dsp)
                core.crossfadeHelper.externalApi.scheduleEqualizer(0)
            }
            6 -> if (isScreenOn) {
                core.playerMsgBus.post(R.id.msg_player_playing_state_changed, core.getPlayerState(), msg.arg1, core.crossfadeHelper.track)
            }
            7 -> core.crossfadeHelper.lastTrack = msg.obj as TrackInfo?
        }
    }

    fun shutdown() {
        removeCallbacksAndMessages(null)
        looper.quitSafely()
    }

    companion object {
        private fun startThread() = HandlerThread("PSPlayerHandler").apply { start() }.looper

        /** Asks the core's handler to post the playing state again; [reason] goes with it as arg1. */
        @JvmStatic
        fun requestRefresh(core: PlayerServiceCore, reason: Int) {
            val h = core.playerHandler ?: return
            h.removeMessages(6)
            h.obtainMessage(6, reason, 0).sendToTarget()
        }
    }
}
