package lib

import android.app.Service
import android.media.AudioManager

import com.lanvobex.audioplayer.plugin.NativePluginInfo
import com.lanvobex.widget.StateBus

/**
 * The player's volume (0..1), kept in step with the system's music stream: a level is set on
 * the stream as its nearest index, and the stream's index is read back as a level.
 */
class MasterVolume(
    @JvmField val service: Service,
    @JvmField val audioManager: AudioManager,
    @JvmField val stateBus: StateBus,
    @JvmField val session: MediaSessionHelper,
    @JvmField val handler: CoreHandler
) {
    /** The output the volume goes to. A fixed-volume output (a line out) takes no level. */
    class Output(@JvmField val hasFixedVolume: Boolean)

    class Status(@JvmField val output: Output)

    /** The music stream's index. */
    inner class SystemVolume {
        fun getLevel(): Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    @JvmField val volumeLock = Any()
    @JvmField val systemVolume = SystemVolume()
    @JvmField val status = Status(Output(audioManager.isVolumeFixed))

    /** The level last applied. */
    @JvmField var lastLevel = fromSystemLevel(systemVolume.getLevel())

    private val maxIndex: Int
        get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)

    fun toSystemLevel(level: Float): Int = Math.round(level * maxIndex)

    fun fromSystemLevel(index: Int): Float = index.toFloat() / maxIndex

    /** Sets [level]; [flags] are AudioManager's flags (FLAG_SHOW_UI and so on). */
    fun applyLevel(level: Float, flags: Int, plugin: NativePluginInfo?) {
        val l = level.coerceIn(0f, 1f)
        synchronized(volumeLock) { lastLevel = l }
        if (!status.output.hasFixedVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toSystemLevel(l), flags and AudioManager.FLAG_SHOW_UI)
        }
    }

    /** One step of the stream up or down. */
    fun adjust(up: Boolean, flags: Int) {
        val index = (systemVolume.getLevel() + if (up) 1 else -1).coerceIn(0, maxIndex)
        applyLevel(fromSystemLevel(index), flags, null)
    }

    fun showVolumePanel() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
    }
}
