package lib

import android.content.Context
import android.os.Looper

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.R
import com.lanvobex.milk.data.MilkRestProvider
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus

/**
 * The player's side of the visualizer: its current preset, posted as msg_player_milk_preset_changed; the preset panel's
 * (widget/player/VisPanelFrame) chosen row, posted on data_retainer, becomes it.
 */
class MilkHelper(@JvmField val application: BaseApplication, @JvmField val looper: Looper, @JvmField val stateBus: StateBus) : MsgBusSubscriber {

    @JvmField
    val nowPlaying = MilkNowPlaying(application, application.milkRestProvider ?: MilkRestProvider())

    @JvmField
    @Volatile
    var attached = false

    init {
        application.getMsgBus(R.id.data_retainer).subscribe(this)
    }

    override fun onBusMsg(srcBus: MsgBus?, what: Int, arg1: Int, arg2: Int, obj: Any?) {
        if (what == R.id.res_7f0d00e7) selectPreset(-1, obj as Long)
    }

    fun selectPreset(advance: Int, presetId: Long) {
        if (nowPlaying.applyPreset(advance, presetId) > 0) notifyChanged(true)
    }

    fun notifyChanged(changed: Boolean) {
        stateBus.getStateMsgBus().post(R.id.msg_player_milk_preset_changed, if (changed) 1 else 0, 0, nowPlaying.currentId)
    }

    /** This core became the current one: the visualizer follows its presets. */
    fun attach() {
        attached = true
        notifyChanged(false)
    }

    fun onResume() {
        if (attached) notifyChanged(false)
    }

    fun release() {
        attached = false
        application.getMsgBus(R.id.data_retainer).unsubscribe(this)
        nowPlaying.insertStatement?.close()
        nowPlaying.insertStatement = null
    }
}
