package lib

import com.lanvobex.audioplayer.plugin.NativePluginInfo

/** Sets the master volume to [level] (0..1) on the volume's handler. */
class SetVolumeTask(
    @JvmField val volume: MasterVolume,
    @JvmField val level: Float,
    @JvmField val flags: Int,
    @JvmField val plugin: NativePluginInfo?
) : Runnable {
    override fun run() {
        volume.applyLevel(level, flags, plugin)
    }
}
