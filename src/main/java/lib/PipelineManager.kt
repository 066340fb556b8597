package lib

import android.media.AudioManager

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.processing.Pipeline2
import com.lanvobex.app.base.BaseApplication

import unnamed.DataBlock
import unnamed.EqualizerState
import unnamed.VolumeHandler

/**
 * Owns the audio pipeline of the core: it starts the pipeline thread, holds the pipeline once
 * the thread created it (and the plugin messages sent before that), the DSP controller, and
 * the seek and position requests.
 */
class PipelineManager(
    @JvmField val core: PlayerServiceCore,
    @JvmField val lock: Any,
    @JvmField val handler: CoreMsgHandler,
    @JvmField val audioManager: AudioManager
) {
    /** A reload of the pipeline asked for while none was ready, replayed once one is. */
    class PendingReload(
        @JvmField val forceRestart: Boolean,
        @JvmField val noCrossfade: Boolean,
        @JvmField val gapless: Boolean,
        @JvmField val source: String?,
        @JvmField val fallbackSource: String
    )

    /** The output the pipeline plays to, as the output monitor sees it. */
    class OutputWatcher(@JvmField val handler: OutputHandler)

    @JvmField
    val stateLock = Any()

    @JvmField
    @Volatile
    var pipeline: Pipeline2? = null

    @JvmField
    @Volatile
    var isPipelineReady = false

    @JvmField
    var isReloading = false

    @JvmField
    var pendingReload: PendingReload? = null

    /** Messages (ByteBuffer or IntArray) sent while no pipeline existed; handed on when one attaches. */
    @JvmField
    val pendingMessages = ArrayList<Any>()

    @JvmField
    val outputWatcher = OutputWatcher(OutputHandler(core.playerThread.looper, core))

    private var dsp: DspiController? = null
    var eq: EqualizerState? = null
    /** The player's volume steps; it follows the service and takes each pipeline's equalizer state in turn. */
    private var volume: VolumeHandler? = null
    private var started = false
    private var starting = false

    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
            starting = true
        }
        core.trackManager.start()
    }

    fun isStarted(): Boolean = started

    fun markStarting(starting: Boolean) {
        this.starting = starting
    }

    fun getReadyPipeline(): Pipeline2? = synchronized(stateLock) { if (isPipelineReady) pipeline else null }

    /** Hands the held plugin messages on to the new pipeline and makes its DSP controller. */
    fun attachPipeline(pipeline: Pipeline2) {
        synchronized(lock) {
            for (m in pendingMessages) {
                if (m is IntArray) pipeline.queueIntArrayMessage(m) else if (m is java.nio.ByteBuffer) pipeline.queueMessage(m)
            }
            pendingMessages.clear()
            dsp = DspiController(core, pipeline)
            // The DSP state bus (bus_primary) of the equalizer screens: it lives with the pipeline
            // and stands, like the player's bus, in the application's hub and its registry
            releaseEq()
            val v = volume ?: VolumeHandler(core.service, core.crashLogger).also { volume = it }
            val e = EqualizerState(core.context, pipeline.outputSink.pluginId, pipeline, v, core.pluginManager, 0, pipeline.format.outputType, DataBlock.Header())
            v.attach(e, false, false)
            val hub = (core.context as BaseApplication).stateBusHub
            hub.addStateBus(e)
            hub.registry.addStateBus(e)
            eq = e
        }
    }

    /** The released pipeline's equalizer state saves itself, says the DSP is off and leaves the buses. */
    private fun releaseEq() {
        val e = eq ?: return
        val hub = (core.context as BaseApplication).stateBusHub
        hub.removeStateBus(e)
        hub.registry.removeStateBus(e)
        e.reset()
        eq = null
    }

    fun getDsp(): DspiController? = dsp

    /** The output plugin's info by id, or null when the plugin manager has none. */
    fun getOutputInfo(outputId: Int): Any? = core.pluginManager.getPluginInfo2(outputId)

    /** The position in ms of the current track, 0 when nothing is loaded. */
    fun getPosition(track: TrackInfo?): Int {
        val p = getReadyPipeline() ?: return 0
        // -1 asks for the current session, whatever its serial
        val pos = p.getPositionForSession(-1)
        return if (pos < 0) 0 else pos
    }

    /** Seeks the current track to [ms]; [fromApi] seeks made through the public API post their result. */
    fun seekTo(ms: Int, fromApi: Boolean) {
        val p = getReadyPipeline() ?: return
        p.requestSeek(ms, false)
        core.playerMsgBus.post(R.id.msg_player_track_seek, ms, if (fromApi) 1 else 0, null)
    }

    fun release() {
        synchronized(stateLock) {
            // An end code (the top bit) ends the pipeline's command loop, which releases it
            pipeline?.postPendingCommand(0)
            pipeline = null
            isPipelineReady = false
        }
        dsp = null
        releaseEq()
        volume?.let { if (it.receiverRegistered) core.context.unregisterReceiver(it.volumeReceiver) }
        volume = null
        pendingMessages.clear()
    }
}
