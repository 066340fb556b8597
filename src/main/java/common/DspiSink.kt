package common

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.plugin.NativePluginManager
import com.lanvobex.widget.StateBus

/**
 * The pipeline's output side, run by the DSP plugin [pluginId]: a new format goes to
 * [listener] on [looper] and to the player state as msg_player_output_info_changed.
 */
class DspiSink(
	@JvmField val context: Context,
	@JvmField val pluginId: Int,
	@JvmField val queue: PluginMsgQueue,
	@JvmField val listener: SinkListener,
	looper: Looper,
	@JvmField val pluginManager: NativePluginManager,
	@JvmField val bus: StateBus,
) {
	private val handler = Handler(looper)

	@Volatile
	private var released = false

	fun onFormatChanged(format: PipelineFormat) {
		if (released) return
		handler.post {
			if (!released) {
				listener.onFormatChanged(format)
				bus.getStateMsgBus().post(R.id.msg_player_output_info_changed, format.sampleRate.toInt(), format.bitDepth, format)
			}
		}
	}

	fun release() {
		released = true
		handler.removeCallbacksAndMessages(null)
	}
}
