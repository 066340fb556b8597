package lib

import com.lanvobex.audioplayer.player.PlayerServiceCore

import common.PipelineConfig
import common.PlayerPrefs

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builds the config a pipeline asks for when it (re)builds: the fades and the advance mode as
 * six native-order ints (fade in, fade out, seek fade in, seek fade out, gapless, crossfade), then
 * the output's buffer for the route (its ms and DSP buffers, as the buffer screen stores them),
 * with the DSP plugin and the output plugin the pipeline speaks as.
 */
class PipelineConfigProvider(@JvmField val core: PlayerServiceCore) {

    fun createConfig(): PipelineConfig {
        // The output chosen for the current route in the main settings file the output screens write ("output_<route>"); the default one when none is, or the chosen one is gone
        val prefs = unnamed.TypedPrefsManager.getPrefs(core.context)
        val route = unnamed.AudioRouter.routeToName(core.crashLogger.outputType)
        val chosen = prefs.getString("output_$route", null)
        val output = chosen?.let { core.pluginManager.getNativePluginByName(it) }
            ?: core.pluginManager.getNativePluginByName(OUTPUT_PLUGIN) ?: PipelineConfig.DEFAULT.selfInfo
        val buffers = unnamed.OutputPrefs.devicePrefix(output.uniq_name, route)
        val data = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder())
            .putInt(Prefs.fadeIn.value)
            .putInt(Prefs.fadeOut.value)
            .putInt(Prefs.seekFadeIn.value)
            .putInt(Prefs.seekFadeOut.value)
            .putInt(if (PlayerPrefs.gapless.value) 1 else 0)
            .putInt(if (PlayerPrefs.crossfade.value) 1 else 0)
            .putInt(prefs.getInt(buffers + "buf_ms", 0))
            .putInt(prefs.getInt(buffers + "dsp_bufs", 0))
            .array()
        return PipelineConfig(data, PipelineConfig.DEFAULT.dspPlugin, output)
    }

    companion object {
        /** The output plugin a pipeline plays through by default, as the output settings show it. */
        const val OUTPUT_PLUGIN = "com.lanvobex.audioplayer/output.osl"
    }
}
