package common

import com.lanvobex.audioplayer.plugin.NativePluginInfo

/**
 * What a pipeline is built with: [data] (the config block native code reads), the DSP plugin
 * it runs ([dspPlugin], a plugin's unique name) and the plugin it speaks as ([selfInfo]).
 */
class PipelineConfig(@JvmField val data: ByteArray, @JvmField val dspPlugin: String, @JvmField val selfInfo: NativePluginInfo) {
	companion object {
		@JvmField
		val DEFAULT = PipelineConfig(ByteArray(0), "com.lanvobex.audioplayer/plugin.dspi", NativePluginInfo("pipeline", 0, 0, "pipeline"))
	}
}
