package lib

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore

import common.PipelineTrack

/**
 * The pipeline's events on the player thread: 1 a track started, 2 a seek was done, 3 the
 * playing state changed, 4 the track nears its end, 5 a track's open request ended (arg1 the
 * state and the end code), 6 the playing track ended (arg1 the reason), 7 the format changed,
 * 8 a plugin's error text.
 */
class PipelineEventHandler(looper: Looper, @JvmField val core: PlayerServiceCore) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        if (core.destroyed) return
        val tracks = core.crossfadeHelper
        when (msg.what) {
            1, 3 -> {
                if (msg.obj is PipelineTrack) tracks.onTrackStarted(msg.obj as PipelineTrack)
                tracks.postState()
                core.mediaSessionHelper.updatePlaybackState(core.getPlayerState(), null, false, false)
            }
            2 -> core.playerMsgBus.post(R.id.msg_player_track_seek, core.foregroundHelper.getPosition(null), 0, null)
            // An open that failed (262144) skips to the next track
            5 -> if ((msg.arg1 and 0x70000) == 262144) {
                Log.e("PSTrackManager", "open failed track=${msg.obj}")
                tracks.next(0)
            }
            // The track played to its end: the queue advances as an auto advance
            6 -> tracks.next(0x1000 or 1)
            7 -> core.playerMsgBus.post(R.id.msg_player_output_info_changed, 0, 0, msg.obj)
            8 -> Log.e("PSPipeline", "plugin=${msg.arg1} ${msg.obj}")
        }
    }
}
