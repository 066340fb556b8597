package lib

import android.util.Log

import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.processing.Pipeline2

import common.PipelineFormat
import common.PipelineHost
import common.SinkListener

/**
 * The thread the audio pipeline runs on: it builds the pipeline, hands it to the core on the
 * player thread and runs its command loop until the pipeline is released. A pipeline that
 * failed marks [hadCrash].
 */
class PipelineThread(override val core: PlayerServiceCore) : Thread("PSPipelineThread"), PipelineHost, SinkListener {

    @JvmField
    @Volatile
    var hadCrash = false

    override val service: Any
        get() = core

    override fun run() {
        try {
            val pipeline = Pipeline2(core.context, this, this, core.playerThread.looper, core.pluginManager, core.playerStateBus, 0)
            core.tempCache.post { core.onPipelineCreated(pipeline) }
            val ret = pipeline.runOuterLoop()
            if (ret < 0) hadCrash = true
        } catch (t: Throwable) {
            hadCrash = true
            Log.e("PSPipelineThread", "pipeline failed", t)
        }
    }

    override fun onFormatChanged(format: PipelineFormat) {
        core.handler.obtainMessage(7, format).sendToTarget()
    }

    companion object {
        /** Guards [crashTransFd], the process's crash transaction file, opened once. */
        @JvmField
        val fdLock = Any()

        @JvmField
        @Volatile
        var crashTransFd = 0
    }
}
