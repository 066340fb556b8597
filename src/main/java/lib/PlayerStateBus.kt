package lib

import android.content.Context

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus

/**
 * The player's state as the screens and the player core read it (bus_player): it keeps what the
 * player posts on its bus (the playing state, the track, the modes, the sleep timer, the
 * position and the output format) and holds the player's media session.
 */
class PlayerStateBus(@JvmField val context: Context, @JvmField val msgBus: MsgBus) : StateBus, MsgBusSubscriber {

    private val ints = HashMap<Int, Int>()
    private val objects = HashMap<Int, Any?>()
    /** The player's media session; one that the player released on its way out is made anew. */
    private var session: MediaSessionProvider? = null

    init {
        msgBus.subscribe(this)
    }

    override fun getStateBusId(): Int = R.id.bus_player

    override fun getStateMsgBus(): MsgBus = msgBus

    /** The stream's rate and channels (sr_it, ch_it, as the output's buffer dialog reads them) come from the output's format. */
    @Synchronized
    override fun getIntState(what: Int): Int = when (what) {
        R.id.sr_it, R.id.res_7f0d00ae -> (objects[R.id.state_player_format] as? common.PipelineFormat)?.sampleRate?.toInt() ?: 0 // res_7f0d00ae: the DSP info's output rate
        R.id.ch_it -> (objects[R.id.state_player_format] as? common.PipelineFormat)?.numChannels ?: 0
        R.id.res_7f0d00a0 -> if ((ints[R.id.state_player_playing_state] ?: 0) != 0) 1 else 0 // the DSP info's "a file is open": playing or paused
        R.id.FLAG_PLAYING, R.id.res_7f0d00a7 -> if (ints[R.id.state_player_playing_state] == 1) 1 else 0 // the nav bar's and the player panel's names for playing
        // The media button receiver's: a play key resumes on its press unless this is 1 (playing), when its click toggles
        R.id.player_shuffle_state -> if (ints[R.id.state_player_playing_state] == 1) 1 else 0
        // The position read while the track plays on, past the last seek posted
        R.id.state_player_current_playing_pos_ms -> com.lanvobex.audioplayer.player.PlayerService.getInstance()?.getCurrentPosition() ?: ints[what] ?: 0
        else -> ints[what] ?: 0
    }

    override fun getLongState(what: Int): Long = getIntState(what).toLong()

    override fun getBooleanState(what: Int): Boolean = getIntState(what) != 0

    override fun getFloatState(what: Int): Float = getIntState(what).toFloat()

    override fun getStringState(what: Int): String? = getObjectState(what).let { (it as? core.TrackState)?.getTitle("", core.TrackFormatter.Field.TITLE) ?: it?.toString() }

    @Synchronized
    override fun getObjectState(what: Int): Any? {
        if (what == R.id.state_player_media_session) return session?.takeIf { it.handle != null } ?: MediaSessionProvider(context).also { session = it }
        if (what == R.id.key_track) return objects[R.id.state_player_track] // the nav bar's name for the track
        return objects[what]
    }

    @Synchronized
    override fun onBusMsg(srcBus: MsgBus?, what: Int, arg1: Int, arg2: Int, obj: Any?) {
        when (what) {
            R.id.msg_player_playing_state_changed -> {
                ints[R.id.state_player_playing_state] = arg1
                if (obj != null) objects[R.id.state_player_track] = obj
            }
            R.id.msg_player_track_changed -> objects[R.id.state_player_track] = obj
            R.id.msg_player_shuffle_mode_changed -> ints[R.id.state_player_shuffle_mode] = arg1
            R.id.msg_player_repeat_mode_changed -> ints[R.id.state_player_repeat_mode] = arg1
            R.id.msg_player_sleep_timer -> {
                ints[R.id.state_player_sleep_timer] = arg1
                ints[R.id.state_player_sleep_timer_play_to_end] = arg2
            }
            R.id.msg_player_track_seek -> ints[R.id.state_player_current_playing_pos_ms] = arg1
            R.id.msg_player_service_started -> ints[R.id.state_player_service_connected] = 1
            R.id.msg_player_service_stopped -> ints[R.id.state_player_service_connected] = 0
            R.id.msg_player_output_info_changed -> if (obj != null) objects[R.id.state_player_format] = obj
            R.id.res_7f0d0095 -> objects[R.id.current_preset] = obj // the visualizer's preset record (AppStateBus), as the preset panel reads it
        }
    }
}
