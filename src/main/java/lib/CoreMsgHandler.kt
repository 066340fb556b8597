package lib

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore

/**
 * Runs the player's bus commands and the core's timed work on the player thread. Until the core
 * is initialized (startDeferred), messages are held and replayed in order by message -1.
 */
class CoreMsgHandler(looper: Looper, @JvmField val core: PlayerServiceCore) : Handler(looper) {

    @JvmField
    @Volatile
    var isQuit = false

    @JvmField
    @Volatile
    var startDeferred = false

    private val held = ArrayList<Message>()

    override fun handleMessage(msg: Message) {
        if (isQuit) return
        if (msg.what == -1) {
            for (m in held) sendMessage(m)
            held.clear()
            return
        }
        if (startDeferred) {
            held.add(Message.obtain(msg))
            return
        }
        val core = core
        when (msg.what) {
            // Started service check: nothing playing, so the service stops
            2 -> if (core.getPlayerState() != 1) core.service.stopSelf()
            // Seeking while a fast forward (arg1 1) or rewind (arg1 0) key is held: a 5 s step
            // each half second, until command 11 or 13 clears lastSeekTime
            3 -> if (core.lastSeekTime != 0L) {
                core.seekRelative(1, msg.arg1 == 1, false)
                sendMessageDelayed(obtainMessage(3, msg.arg1, msg.arg2), 500L)
            }
            R.id.cmd_player_pause_playing -> core.pausePlaying(2, 0, msg.obj as? String, true, false)
            R.id.cmd_player_resume_playing -> core.resumePlaying(false, false, msg.obj as? String)
            R.id.cmd_player_set_shuffle_mode -> core.crossfadeHelper.setShuffle(msg.arg1)
            R.id.cmd_player_set_repeat_mode -> core.crossfadeHelper.setRepeat(msg.arg1)
            R.id.cmd_player_set_sleep_timer -> core.sleepTimer.start(msg.arg1, msg.arg2 == 1)
            R.id.cmd_player_remove_notif -> core.outputHelper.stopForeground()
            R.id.msg_app_data_changed -> core.onDataChanged(msg.arg1, msg.obj)
            // The library's data changed outside the player (ACTION_RELOAD_DATA): the list and its track are read again
            R.id.cmd_player_on_queue_updated -> core.crossfadeHelper.reloadList(true, true, true, "queue updated")
            R.id.msg_app_active_activities_change -> core.updateMilkActive()
            // The player screen's seek bar (2131558611, arg1 the position in ms), as PlayerProgressController posts it
            2131558611 -> core.foregroundHelper.seekTo(msg.arg1, false)
            // The library's "open and play" (2131558602, obj the uri), as the data commands post it
            2131558602 -> core.crossfadeHelper.openUri(msg.obj as android.net.Uri, true, 1, 0, 0, null, "open uri")
            // The replay gain screen's rows (ReplayGainSettingsHelper): 2131558612 the type and the source, 2131558613 the default gain and the preamp in mB
            2131558612, 2131558613 -> core.foregroundHelper.getDsp()?.setReplayGain(msg.what - 2131558608, msg.arg1, msg.arg2)
            // An output device's settings were stored (its buffer among them): the pipeline takes its config again
            R.id.msg_device_selected -> core.foregroundHelper.getReadyPipeline()?.postStopAllCommand()
        }
    }
}
