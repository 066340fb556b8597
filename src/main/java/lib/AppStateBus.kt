package lib

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus

import unnamed.MilkRestUris
import unnamed.NowPlaying
import unnamed.PresetRecord

/**
 * The application's state as the visualizer view (widget/player/MilkWidget) reads it (bus_app_state): the player's
 * current visualizer preset (milk_preset_record_obj), read from the milk database when the player posts
 * msg_player_milk_preset_changed, and told to the view as bus_state_changed; the activities' pause and resume (bus_gui),
 * told to the view as its lifecycle messages.
 */
class AppStateBus(@JvmField val application: BaseApplication, @JvmField val msgBus: MsgBus, playerBus: MsgBus) : StateBus, MsgBusSubscriber {

    @Volatile
    private var preset: PresetRecord? = null

    init {
        playerBus.subscribe(this)
        application.guiMsgBus.subscribe(this)
    }

    override fun getStateBusId(): Int = R.id.bus_app_state

    override fun getStateMsgBus(): MsgBus = msgBus

    override fun getIntState(what: Int): Int = 0

    override fun getLongState(what: Int): Long = 0L

    override fun getBooleanState(what: Int): Boolean = false

    override fun getFloatState(what: Int): Float = 0f

    override fun getStringState(what: Int): String? = null

    override fun getObjectState(what: Int): Any? = if (what == R.id.milk_preset_record_obj) preset else null

    override fun onBusMsg(srcBus: MsgBus?, what: Int, arg1: Int, arg2: Int, obj: Any?) {
        if (what == R.id.msg_activity_on_pause) msgBus.post(R.id.bus_activity_lifecycle_pause, 0, 0, obj)
        if (what == R.id.msg_activity_on_resume) msgBus.post(R.id.bus_activity_lifecycle_queue_resume, 0, 0, obj)
        if (what != R.id.msg_player_milk_preset_changed) return
        val db = application.milkRestProvider?.writableDatabase ?: return
        db.rawQuery("SELECT c.uri, c.name, c.type, p.fragment, p.author, p.name, p.rating FROM milk_presets p JOIN milk_preset_containers c ON c._id=p.parent_id WHERE p._id=?", arrayOf(obj.toString())).use {
            if (!it.moveToFirst()) return
            // Its list is the presets' list, whose rows the preset panel (widget/player/VisPanelFrame) shows, at its row there
            val pos = application.contentResolver.query(MilkRestUris.presets.contentUri, arrayOf("milk_presets._id"), null, null, null)?.use { c -> if (NowPlaying.seekToId(c, 0, obj as Long, -1)) c.position else 0 } ?: 0
            preset = PresetRecord(obj as Long, MilkRestUris.presets.contentUri, it.getString(0), it.getString(1), it.getInt(2), it.getString(3), it.getString(4), it.getString(5), it.getInt(6), 0, pos, 0, 0, 0)
        }
        msgBus.post(R.id.bus_state_changed, 0, 0, null)
        srcBus?.post(R.id.res_7f0d0095, 0, 0, preset) // the player's bus, where the preset panel takes it
    }
}
