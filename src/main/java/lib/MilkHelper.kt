package lib

import android.content.Context
import android.os.Looper

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.R
import com.lanvobex.milk.data.MilkRestProvider
import com.lanvobex.widget.StateBus

/** The player's side of the visualizer: its current preset, posted as msg_player_milk_preset_changed. */
class MilkHelper(@JvmField val application: BaseApplication, @JvmField val looper: Looper, @JvmField val stateBus: StateBus) {

    @JvmField
    val nowPlaying = MilkNowPlaying(application, application.milkRestProvider ?: MilkRestProvider())

    @JvmField
    @Volatile
    var attached = false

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
        nowPlaying.insertStatement?.close()
        nowPlaying.insertStatement = null
    }
}
