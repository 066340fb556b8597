/*
 * Drives a native audio pipeline from the JVM side. The constructor creates and builds the native
 * object, shares two direct buffers with it and attaches a DSPI output sink. Callers on any thread
 * store requests (open, seek, fades, parameters) in fields guarded by innerLock and post a command
 * bit to native code. One thread runs runOuterLoop, waking on each native command and executing it
 * under the same lock. Native code reports decoder and DSP events through the callbackOn* methods,
 * which move a session from requested to pending to current and send track events to the player
 * service handler; when the native thread ends, the loop ends every session and releases the
 * pipeline.
 */
package com.lanvobex.audioplayer.processing

import common.DebugLog
import common.DspiSink
import support.MsgBusHost
import common.MsgFormatter
import common.OutputFormat
import common.OutputInitException
import common.PipelineConfig
import common.PipelineFormat
import common.PipelineHost
import common.PipelineSession
import common.PipelineTrack
import common.PluginMsgQueue
import common.SinkListener
import common.TrackInfo

import android.content.Context
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import com.lanvobex.audioplayer.Sync
import com.lanvobex.audioplayer.output.athd.AthdPluginService
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.plugin.NativePluginManager
import com.lanvobex.widget.MsgBusHostHelper
import com.lanvobex.widget.StateBus

import dalvik.annotation.optimization.FastNative

import unnamed.BufferSink

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Construction fails with AssertionError while Sync.instance is set. A failed native create, build
 * or DSPI lookup throws after releasing any native object already made, so a constructed instance
 * holds a built pipeline and an output sink.
 */
@OptIn(ExperimentalStdlibApi::class)
class Pipeline2(
  @JvmField val context: Context,
  @JvmField val host: PipelineHost,
  listener: SinkListener,
  looper: Looper,
  @JvmField val pluginManager: NativePluginManager,
  bus: StateBus,
  buildFlags: Int,
) : PluginMsgQueue, BufferSink {

  /**
   * Guards every field marked as needing the lock and serializes the native calls made while
   * holding it. runOuterLoop holds it while one command runs, so a request posted from another
   * thread is never read half-written.
   */
  private val innerLock = Any()

  /**
   * Lock must be held
   */
  @JvmField
  var crossfadeMode = 0

  /**
   * Lock must be held
   */
  @JvmField
  var current: PipelineSession? = null

  /**
   * Lock must be held
   */
  @JvmField
  var pendingSeekMS = 0

  /**
   * Lock must be held
   */
  @JvmField
  var pendingSeekFlag = false

  /**
   * Lock must be held
   */
  @JvmField
  var endFadeMS = 0

  /**
   * Lock must be held
   */
  @JvmField
  var pendingCmd: Int = 0

  /**
   * Cached copy of the native state
   */
  @JvmField
  @Volatile
  var stateSafe: Int = 0

  /**
   * Serial of the first session of a gapless cue chain
   * Lock must be held
   */
  @JvmField
  var gaplessSerial = 0

  /**
   * Next track requested to open
   * Lock must be held
   */
  @JvmField
  var requested: PipelineSession? = null

  /**
   * Lock must be held
   */
  @JvmField
  var pending: PipelineSession? = null

  /**
   * Monotonically increasing counter, incremented at each session open.
   * Lock must be held
   */
  @JvmField
  var serialCounter = 1

  /**
   * Cue index of the last opened cue session, -1 if none
   */
  @JvmField
  var prefetchSerial: Int = -1

  /**
   * Lock must be held
   */
  @JvmField
  var transitionOffsetMS: Int = 5000

  /**
   * Lock must be held
   */
  @JvmField
  var manualAdvanceMode = 1

  /**
   * Lock must be held
   */
  @JvmField
  var fadeEnabled = true

  /**
   * Lock must be held
   */
  @JvmField
  var seekAccurate = true

  /**
   * Lock must be held
   */
  @JvmField
  var config = PipelineConfig.DEFAULT

  /**
   * Lock must be held
   */
  @JvmField
  var format = PipelineFormat.EMPTY

  /**
   * Chooses which plugin event is sent after reconfigure
   * Lock must be held
   */
  @JvmField
  var reconfigureNeeded = true

  /**
   * Resolved from the context in the constructor; callbackOnMsgBusMsg posts through it by bus
   * number.
   */
  @JvmField
  val msgBusHelper: MsgBusHost

  /**
   * Direct buffer shared with native code
   */
  @JvmField
  val msgBuffer: ByteBuffer

  /**
   * Direct buffer the native code fills with the pipeline format
   */
  @JvmField
  val stateBuffer: ByteBuffer

  /**
   * Pointer to native pipeline created in native_create()
   * Lock must be held
   */
  @JvmField
  var nativePipeline: Long = 0

  /**
   * Set once in the constructor from the DSPI plugin; it is given each new format and is released
   * when the command loop ends.
   */
  lateinit var outputSink: DspiSink

  init {
    // This check runs before any native object is made, so a rejected construction leaves nothing
    // to release.
    if (Sync.instance != null) {
      throw AssertionError()
    }
    val format: PipelineFormat
    synchronized(innerLock) {
      Thread.currentThread()

      msgBusHelper = MsgBusHostHelper.fromContextOrThrow(context)

      // Direct buffers give native code memory it can address, and native byte order makes
      // multi-byte values read the same on both sides.
      val buffer = ByteBuffer.allocateDirect(16).apply { order(ByteOrder.nativeOrder()) }
      msgBuffer = buffer

      // 68 bytes hold the format record read by getFormatLocked: two 8-byte longs and thirteen
      // 4-byte ints, 2*8 + 13*4 = 68.
      val stateBuffer = ByteBuffer.allocateDirect(68).apply { order(ByteOrder.nativeOrder()) }
      this.stateBuffer = stateBuffer

      run {
        val pipeline = native_create()
        nativePipeline = pipeline
        // A zero pointer is the "no pipeline" value every method checks, so a failed create must
        // stop construction here.
        if (pipeline == 0L) {
          throw RuntimeException("native_create() failed")
        }
      }

      run {
        val buildRes = native_build(nativePipeline, msgBuffer, stateBuffer, buildFlags)
        // On build failure the created object is released and the pointer cleared before throwing;
        // -2 alone becomes OutputInitException, and any other non-zero result becomes
        // RuntimeException.
        if (buildRes != 0) {
          native_release(nativePipeline)
          nativePipeline = 0
          if (buildRes == -2) throw OutputInitException("native_build output failed res=$buildRes")
          throw RuntimeException("native_build failed res=$buildRes")
        }
      }

      run {
        // The DSPI plugin is looked up by this exact unique name; if it is absent, the built
        // pipeline is released and construction fails.
        val plugin = pluginManager.getNativePluginByName("com.lanvobex.audioplayer/plugin.dspi")
          ?: run {
            native_release(nativePipeline)
            nativePipeline = 0
            throw RuntimeException("Failed to find DSPI=com.lanvobex.audioplayer/plugin.dspi")
          }
        outputSink = DspiSink(context, plugin.id, this, listener, looper, pluginManager, bus)
      }

      // The format is read under the lock right after the build, then published to the sink
      // outside it.
      format = getFormatLocked()
      this.format = format
    }

    // Called outside innerLock, as callbackOnReconfigureDone also does, so the sink's handling
    // never runs with the lock held.
    outputSink.onFormatChanged(format)

    // Event 16 announces the new pipeline to plugins; runOuterLoop sends 17 before teardown and 20
    // after it.
    pluginManager.notifyPipelineEvent(16, this)
  }

  /**
   * The constructor treats 0 from native_create, and any non-zero result from native_build, as
   * failure.
   */
  private external fun native_create(): Long
  private external fun native_build(pipeline: Long, msgBuffer: ByteBuffer, stateBuffer: ByteBuffer, flags: Int): Int

  /**
   * Blocks until a command for the Java side is posted.
   * The highest bit set means the native thread has ended.
   */
  private external fun native_sleep_until_java_cmd(pipeline: Long): Int

  /**
   * The exec* methods treat a result of 0 as success, then re-read the native state to confirm the
   * transition; allowFade receives fadeEnabled.
   */
  private external fun native_pause(pipeline: Long, allowFade: Boolean): Int
  private external fun native_pause_hard(pipeline: Long): Int
  private external fun native_stop(pipeline: Long, allowFade: Boolean, closeAll: Boolean): Int
  private external fun native_resume(pipeline: Long, allowFade: Boolean): Int

  @FastNative
  private external fun native_set_end_event_position_ms(
    pipeline: Long,
    sessionA: Int,
    endEventPositionMS: Int,
  )

  /**
   * execRequestOpen treats a negative result as failure. fd is -1 when no descriptor is given, and
   * flags carry the open mode OR-ed with the open flags.
   */
  private external fun native_request_open(
    pipeline: Long,
    path: String, fd: Int,
    wrappedFd: ByteArray?,
    sessionId: Int, seekMS: Int, flags: Int,
  ): Int

  private external fun native_seek(pipeline: Long, sessionId: Int, seekMS: Int, flags: Int)

  private external fun native_request_reconfigure(pipeline: Long): Int

  @FastNative
  private external fun native_post_cmd(pipeline: Long, cmd: Int, mask: Int)

  @FastNative
  private external fun native_get_state(pipeline: Long): Int

  @FastNative
  private external fun native_get_int_param(pipeline: Long, module: Int, param: Int, index: Int): Int

  @FastNative
  private external fun native_get_long_param(pipeline: Long, module: Int, param: Int, index: Long): Long

  @FastNative
  private external fun native_get_position_ms(pipeline: Long, sessionId: Int): Int

  private external fun native_release(pipeline: Long): Int

  /**
   * The route_msg overloads send either a whole message (int or byte array) or a module, a param,
   * flags and one to six int arguments. The callers treat false as "not queued".
   */
  private external fun native_route_msg(pipeline: Long, msg: IntArray, length: Int): Boolean
  private external fun native_route_msg(pipeline: Long, msg: ByteArray, length: Int): Boolean

  private external fun native_route_msg(pipeline: Long, module: Int, param: Int, flags: Int, p1: Int): Boolean
  private external fun native_route_msg(pipeline: Long, module: Int, param: Int, flags: Int, p1: Int, p2: Int): Boolean
  private external fun native_route_msg(
    pipeline: Long, module: Int, param: Int, flags: Int,
    p1: Int, p2: Int, p3: Int, p4: Int,
  ): Boolean
  private external fun native_route_msg(
    pipeline: Long, module: Int, param: Int, flags: Int,
    p1: Int, p2: Int, p3: Int, p4: Int, p5: Int,
  ): Boolean
  private external fun native_route_msg(
    pipeline: Long, module: Int, param: Int, flags: Int,
    p1: Int, p2: Int, p3: Int, p4: Int, p5: Int, p6: Int,
  ): Boolean

  private external fun native_test_mode(target: Long)

  /**
   * Reads the pipeline format from the native state buffer
   */
  fun getFormatLocked(): PipelineFormat {
    // Without a native pipeline the state buffer has nothing to read, so the empty format is
    // returned.
    if (nativePipeline == 0L) {
      DebugLog.log("Pipeline2", "!pipeline")
      return PipelineFormat.EMPTY
    }
    // The relative getters below advance the position, so it is reset to 0 before each read. The
    // order of reads must match the layout native code writes.
    val stateBuffer = stateBuffer
    (stateBuffer as Buffer).position(0)
    val sampleRate = stateBuffer.getLong()
    val numChannels = stateBuffer.getInt()
    val streamApiID = stateBuffer.getInt()
    val streamID = stateBuffer.getInt()
    val decoderType = stateBuffer.getInt()
    val realChannels = stateBuffer.getInt()
    val bitDepth = stateBuffer.getInt()
    val bitRate = stateBuffer.getInt()
    val outputType = stateBuffer.getInt()
    val dspiPackage = stateBuffer.getInt()
    val eqHash = stateBuffer.getInt()
    val outFormat = stateBuffer.getInt()
    val dspiNameID = stateBuffer.getInt()
    val playerDuration = stateBuffer.getLong()
    val dspiFlags = stateBuffer.getInt()

    val config = config

    // dspiOptionsHash is only known for an AthdPluginService; any other service, or none, leaves
    // it null.
    val dspiService = pluginManager.getService(config.dspPlugin)
    val dspiOptionsHash = if (dspiService is AthdPluginService) dspiService.getOptionsHash(context) else null

    // reconfigureNeeded is captured into the format, so the read in callbackOnReconfigureDone
    // carries its value from before it is cleared there. An outFormat outside OutputFormat.entries
    // throws an IndexOutOfBoundsException.
    return PipelineFormat(
      sampleRate,
      numChannels,
      bitDepth,
      bitRate,
      outputType,
      decoderType,
      realChannels,
      streamApiID,
      streamID,
      dspiOptionsHash,
      dspiPackage,
      eqHash,
      config,
      this.reconfigureNeeded,
      OutputFormat.entries[outFormat],
      dspiNameID,
      playerDuration,
      dspiFlags,
    )
  }

  /**
   * Returns the format stored by the constructor or the last reconfigure, not a fresh read of the
   * native buffer.
   */
  val cachedFormat: PipelineFormat
    get() = synchronized(innerLock) { format }

  /**
   * @return true if the message was queued
   */
  override fun queueMessage(msg: ByteBuffer): Boolean {
    // Messages shorter than 32 bytes are rejected before the lock is taken.
    if (msg.capacity() < 32) {
      Log.e(TAG, "bad msg.capacity=" + msg.capacity() + " expected at least=32")
      return false
    }
    synchronized(innerLock) {
      return if (nativePipeline != 0L) {
        // msg.array() needs an array-backed buffer, and a direct buffer throws here; only the
        // bytes up to limit are sent.
        val msgHandled = native_route_msg(nativePipeline, msg.array(), msg.limit())
        if (msgHandled) return true

        // The first int is read as the plugin id only to name the plugin in the log.
        val pluginId = msg.getInt(0)
        val plugin = if (pluginId >= 0) pluginManager.getNativePluginById(pluginId) else null
        val msgStr = MsgFormatter.bufferToString(msg)
        Log.e(TAG, "Failed to queue plugin msg: ret=$msgHandled plugin=$plugin msg=$msgStr")
        false
      } else {
        Log.e(TAG, "failed queueMessage(ByteBuffer msg) - no pipeline yet")
        false
      }
    }
  }

  /**
   * @return true/false if success/fail - only for native queue result, does not show any plugin-related result
   */
  override fun queuePluginMessage(pluginId: Int, msgID: Int, flags: Int, p1: Int, p2: Int, p3: Int, p4: Int): Boolean {
    synchronized(innerLock) {
      return if (nativePipeline != 0L) {
        // pluginId goes out as the module and msgID as the param of the routed message, followed
        // by flags and the four ints.
        val msgHandled = native_route_msg(nativePipeline, pluginId, msgID, flags, p1, p2, p3, p4)
        if (msgHandled) return true

        val plugin = if (pluginId >= 0) pluginManager.getNativePluginById(pluginId) else null
        val flagsStr = flags.toHexString()
        Log.e(TAG, "Failed to queue plugin msg: ret=$msgHandled plugin=$plugin msgID=$msgID flags=0x$flagsStr p1=$p1 p2=$p2 p31=$p3 p4=$p4")
        false
      } else {
        Log.e(TAG, "failed queueMessage(IIIIIII) - no pipeline yet")
        false
      }
    }
  }

  /** The plugin services' messages (BufferSink, as they name them): a buffer, an int message, or the seven ints of one. */
  override fun uploadBuffer(buffer: ByteBuffer) {
    // Follows the same rules as queueMessage; the Boolean result is dropped.
    queueMessage(buffer)
  }

  override fun uploadIndices(indices: IntArray) {
    queueIntArrayMessage(indices)
  }

  override fun drawRange(cartesHandle: Int, xScaleHandle: Int, yScaleHandle: Int, first: Int, count: Int, offset: Int, mode: Int) {
    // The seven ints are forwarded in order as pluginId, msgID, flags and p1 to p4 of
    // queuePluginMessage.
    queuePluginMessage(cartesHandle, xScaleHandle, yScaleHandle, first, count, offset, mode)
  }

  fun queueIntMessage(pluginId: Int, msgId: Int, param: Int): Boolean {
    synchronized(innerLock) {
      return if (nativePipeline != 0L) {
        // A one-argument message always goes out with flags 0.
        val msgHandled = native_route_msg(nativePipeline, pluginId, msgId, 0, param)
        if (msgHandled) return true

        val plugin = if (pluginId >= 0) pluginManager.getNativePluginById(pluginId) else null
        val flagsStr = 0.toHexString()
        Log.e(TAG, "Failed to queue plugin msg: ret=$msgHandled plugin=$plugin msgID=$msgId flags=0x$flagsStr p1=$param")
        false
      } else {
        Log.e(TAG, "failed queueMessage(IIII) - no pipeline yet")
        false
      }
    }
  }

  fun queueIntArrayMessage(msg: IntArray): Boolean {
    // Int messages need at least 8 ints, the same 32 bytes that queueMessage requires.
    if (msg.size < 8) {
      Log.e(TAG, "bad msg.length=" + msg.size + " expected at least=8")
      return false
    }
    synchronized(innerLock) {
      return if (nativePipeline != 0L) {
        val msgHandled = native_route_msg(nativePipeline, msg, msg.size)
        if (msgHandled) return true

        val pluginId = msg[0]
        val plugin = if (pluginId >= 0) pluginManager.getNativePluginById(pluginId) else null
        val msgStr = MsgFormatter.intsToString(msg)
        Log.e(TAG, "Failed to queue plugin msg: ret=$msgHandled plugin=$plugin msg=$msgStr")
        false
      } else {
        // The new Exception records the caller's stack in the log.
        Log.e(TAG, "failed queueMessage(int[] msg) - no pipeline yet me=$this", Exception())
        false
      }
    }
  }

  val state: Int
    get() {
      // Read without the lock; the pointer is copied once so the check and the call use the same
      // value. With no pipeline the getter reports 3, the same value runOuterLoop stores in
      // stateSafe at teardown.
      val pipeline = nativePipeline
      return if (pipeline == 0L) 3 else native_get_state(pipeline)
    }

  /**
   * -2 if sessionId does not match the current session
   * -3 if there is no current session
   */
  fun getPositionForSession(sessionId: Int): Int {
    synchronized(innerLock) {
      val currentSession = this.current
      if (currentSession != null) {
        // A sessionId of -1 means the current session, whatever its serial.
        var id = sessionId
        if (id == -1) {
          id = currentSession.serial
        } else if (id != currentSession.serial) {
          return -2
        }
        val pipeline = nativePipeline
        // -1 stands for no pipeline and is returned unchanged by the cue adjustment below.
        var positionMS = if (pipeline != 0L) native_get_position_ms(pipeline, id) else -1
        // cue sessions report the position relative to the cue start
        if ((currentSession.flags and 0x10000) != 0 && positionMS != -1) {
          // Example: a cue starting at 60000 ms with a native position of 61500 reports 1500. A
          // native position before the cue start is clamped to 0.
          positionMS -= currentSession.startOffsetMs
          if (positionMS < 0) positionMS = 0
        }
        return positionMS
      }
    }
    return -3
  }

  fun getLongParam(index: Int): Long {
    synchronized(innerLock) {
      return if (nativePipeline == 0L) {
        Long.MIN_VALUE
      } else {
        // Queries module 3 with 0L as the extra argument; Long.MIN_VALUE is returned when there is
        // no pipeline.
        native_get_long_param(nativePipeline, 3, index, 0L)
      }
    }
  }

  fun setPluginParam(pluginID: Int, value: Int) {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        // Only pluginID 9 is acted on, sent as module 2, param 9; any other id is ignored without
        // a log.
        if (pluginID == 9) {
          native_route_msg(nativePipeline, 2, 9, 0, value)
        }
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun getIntParam(index: Int, data: Int): Int {
    synchronized(innerLock) {
      return if (nativePipeline == 0L) {
        Int.MIN_VALUE
      } else {
        native_get_int_param(nativePipeline, 3, index, data)
      }
    }
  }

  fun getSessionIntParam(): Int {
    synchronized(innerLock) {
      return if (nativePipeline == 0L) {
        -1
      } else {
        // The same query as getIntParam(3, 0), but it gives -1 instead of Int.MIN_VALUE when there
        // is no pipeline.
        native_get_int_param(nativePipeline, 3, 3, 0)
      }
    }
  }

  fun canAdvance(): Boolean {
    synchronized(innerLock) {
      val current = this.current
      val pending = this.pending
      val stateSafe = this.stateSafe
      // A stateSafe of 1 answers true and 3 answers false before any session is examined; a queued
      // request also answers true.
      if (stateSafe == 1) return true
      if (this.stateSafe == 3) return false

      if (requested == null) {
        // Otherwise a pending or current session in state 1, 2, 4, 8 or 16 allows advancing. State
        // 32, set by notifyTrackEvent when a session ends, does not.
        if (pending != null && (pending.state == 1 || pending.state == 4 || pending.state == 2 || pending.state == 8 || pending.state == 16)) return true

        if (current != null && (current.state == 1 || current.state == 4 || current.state == 2 || current.state == 8 || current.state == 16)) return true
      } else {
        return true
      }
    }
    return false
  }

  /**
   * Only the low 4 bits of stateCommand are posted
   */
  fun postStateCommand(stateCommand: Int) {
    synchronized(innerLock) {
      val pipeline = nativePipeline
      if (pipeline != 0L) {
        // Example: 0x12 posts 2. A value whose low four bits are 0, such as 0x10, throws, because
        // handleCommand treats 0 as no state command.
        val stateCommand = stateCommand and 0xf
        if (stateCommand == 0) {
          throw RuntimeException("stateCommand=0")
        }
        native_post_cmd(pipeline, stateCommand, 15)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun postFadeCommand(autoAdvance: Boolean) {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        // Posted only while stateSafe is 1; in any other state the call returns silently.
        if (stateSafe != 1) return
        native_post_cmd(nativePipeline, if (autoAdvance) 33554432 else 67108864, 0)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun postPendingCommand(p: Int) {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        // pendingCmd only ever decreases here. runOuterLoop returns the smaller of it and
        // native_release's result, then resets it to 0; for example, p = -5 with pendingCmd 0
        // stores -5.
        if (p < pendingCmd) pendingCmd = p
        native_post_cmd(nativePipeline, Int.MIN_VALUE, 0)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  /**
   * Sends the track mode for the current or pending session with the given serial
   */
  fun setTrackMode(sessionId: Int, extractor: Boolean) {
    synchronized(innerLock) {
      val current = this.current
      val pending = this.pending
      // The message goes out only for a serial that is still current or pending, routed as module
      // 1, param 2, with 1 for the extractor; other serials are ignored.
      if (current != null && current.serial == sessionId || pending != null && pending.serial == sessionId) {
        native_route_msg(nativePipeline, 1, 2, 0, sessionId, if (extractor) 1 else 0)
      }
    }
  }

  fun requestOpen(track: PipelineTrack, url: String?, fd: ParcelFileDescriptor?, userId: Int, decoder: Int, endSilenceMs: Int, seekMS: Int, volumeLevel: Int, crossfadeAllowed: Boolean, wrappedFd: ByteArray?, subSourceNode: TrackInfo?) {
    // A null or empty url is rejected before the lock is taken.
    if (url == null || url.length == 0) {
      throw IllegalArgumentException("path")
    }
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        // A request the command loop has not taken yet is replaced, and its track is first sent an
        // end event.
        this.requested?.let { notifyTrackEvent(it, stateSafe, 196608) }
        requested = PipelineSession(
          track,
          url,
          fd, userId,
          decoder, endSilenceMs,
          seekMS, volumeLevel, crossfadeAllowed, wrappedFd, subSourceNode,
        )
        // Bit 0x100 makes handleCommand run execRequestOpen on the loop thread, which takes and
        // clears requested.
        native_post_cmd(nativePipeline, 256, 0)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun setOutputParam(value: Int) {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        native_route_msg(nativePipeline, 1, 1, 0, value)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun setMixerParam(value: Int) {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        native_route_msg(nativePipeline, 2, 10, 4096, value)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  /**
   * Int.MIN_VALUE leaves a band unchanged
   */
  fun setEqBands(band1: Int, band2: Int, band3: Int, bandA: Int) {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        if (band1 != Int.MIN_VALUE) native_route_msg(nativePipeline, 2, 5, 0x1000, band1)
        if (band2 != Int.MIN_VALUE) native_route_msg(nativePipeline, 2, 6, 0x1000, band2)
        if (band3 != Int.MIN_VALUE) native_route_msg(nativePipeline, 2, 7, 0x1000, band3)
        if (bandA != Int.MIN_VALUE) native_route_msg(nativePipeline, 2, 8, 0x1000, bandA)

        // Param 256 of module 2 is sent after the band values, even when every band is
        // Int.MIN_VALUE.
        native_route_msg(nativePipeline, 2, 256, 0, 0)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun setGains(
    volume: Int,
    replayGain: Int,
    preAmp: Int,
    transitionOffsetMs: Int,
    endFadeMs: Int,
  ) {
    var volume = volume
    var replayGain = replayGain
    var preAmp = preAmp
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        // When format flag 8 forbids seeking, the three gains are forced to 20 whatever was
        // passed.
        if (!isSeekAllowed()) {
          preAmp = 20
          replayGain = preAmp
          volume = replayGain
        }

        native_route_msg(nativePipeline, 2, 1, 0x1000, volume)
        native_route_msg(nativePipeline, 2, 4, 0x1000, replayGain)
        native_route_msg(nativePipeline, 2, 2, 0x1000, preAmp)

        native_route_msg(nativePipeline, 2, 3, 0x1000, transitionOffsetMs)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
      // The transition offset and end fade are stored even with no pipeline; getEndEventPosition
      // uses them for later end positions.
      this.transitionOffsetMS = transitionOffsetMs
      endFadeMS = endFadeMs
    }
  }

  /** Ducks or unducks the mixer (a lower volume while another app speaks). */
  fun setDucked(ducked: Boolean) = setMixerParam(if (ducked) 1 else 0)

  /** Whether a track is open: a current or a pending session. */
  fun isTrackLoaded(): Boolean = synchronized(innerLock) { current != null || pending != null }

  /** The output plugin the pipeline plays through. */
  fun getOutputId(): Int = getConfig().selfInfo.id

  /** The fades in ms (play/pause in and out, around seeks): any of them turns the fades on. */
  fun setFades(fadeIn: Int, fadeOut: Int, seekFadeIn: Int, seekFadeOut: Int) {
    // Fades are on if any duration is positive. The seek accuracy keeps its current value, though
    // setPlayFlags still clears both flags when seeking is not allowed.
    setPlayFlags(fadeIn > 0 || fadeOut > 0 || seekFadeIn > 0 || seekFadeOut > 0, seekAccurate)
  }

  /** Sets [param] of [module] (module 0 is the pipeline itself, its param 3 the screen state). */
  fun setParam(module: Int, param: Int, value: Int) {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        native_route_msg(nativePipeline, module, param, 0, value)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun setFadeMode(value: Int) {
    require(value >= 0 && value < 3) { "value=${value}" }
    synchronized(innerLock) {
      // When seeking is not allowed the mode is forced to 0. In that case execRequestOpen keeps
      // open mode 6 regardless.
      this.manualAdvanceMode = if (!isSeekAllowed()) 0 else value
    }
  }

  fun setCrossfadeMode(value: Int) {
    require(value >= 0 && value < 4) { "value=${value}" }
    synchronized(innerLock) {
      crossfadeMode = value
      // The reset command bit 0x8000000 makes handleCommand recompute the end event positions of
      // the current and pending sessions with the new mode.
      postResetCommand()
    }
  }

  fun setPlayFlags(fadeEnabled: Boolean, preferExtractor: Boolean) {
    synchronized(innerLock) {
      val isSeekAllowed = isSeekAllowed()
      // Both flags can only be true while seeking is allowed.
      this.seekAccurate = preferExtractor && isSeekAllowed
      this.fadeEnabled = fadeEnabled && isSeekAllowed
    }
  }

  /** Runs the command loop of the pipeline thread until the native thread ends */
  fun runOuterLoop(): Int {
    var ret = 0
    // Only the pointer check takes the lock. The blocking wait below must run without it, because
    // callers post commands while holding innerLock and would otherwise block forever.
    synchronized(innerLock) {
      if (nativePipeline == 0L) {
        Log.e(TAG, "no pipeline", Exception())
        return -2
      }
    }

    try {
      while (true) {
        // nativePipeline is read here without the lock; after construction it is only cleared in
        // this method's finally block.
        val jCommandIdOrEndCode = native_sleep_until_java_cmd(nativePipeline)
        if (jCommandIdOrEndCode != 0) {
          val threadEnded = synchronized(innerLock) {
            // A result with the top bit set ends the loop. Any other non-zero result is a set of
            // command bits for handleCommand, and 0 just waits again.
            if ((jCommandIdOrEndCode and Int.MIN_VALUE) != 0) return@synchronized true

            handleCommand(jCommandIdOrEndCode)
            false
          }
          if (threadEnded) break
        }
      }
    } catch (throwable: Throwable) {
      // An exception ends the loop, but the teardown in finally still runs.
      Log.e(TAG, "Exception in outerLoop", throwable)
    } finally {
      // The pointer is saved before it is cleared so that native_release still receives it.
      val pipeline = nativePipeline
      pluginManager.notifyPipelineEvent(17, this)

      // The sink is released before the sessions are ended and before the native release.
      outputSink.release()

      synchronized(innerLock) {
        // canAdvance reads a stateSafe of 3 as "cannot advance".
        this.stateSafe = 3

        if (pending != null) {
          // The pending session and then the current one receive the same end kind. A queued
          // request is dropped afterwards without any event.
          endPendingTrack(stateSafe, 327680)
          this.pending = null
        }
        if (current != null) {
          endCurrentTrack(stateSafe, 327680)
          current = null
        }

        this.requested = null

        // Clearing the pointer before the release makes every later call see no pipeline.
        nativePipeline = 0
        ret = native_release(pipeline)
        // Example: if native_release returns 0 and postPendingCommand lowered pendingCmd to -3,
        // the loop returns -3.
        if (this.pendingCmd < ret) ret = this.pendingCmd
        this.pendingCmd = 0
      }

      pluginManager.notifyPipelineEvent(20, this)
    }
    return ret
  }

  fun callbackOnConfigRequired(): ByteArray {
    // Builds a config from the service's provider and stores it under the lock for getFormatLocked
    // and getConfig, then returns its bytes to the caller.
    val switch = (host.service as PlayerServiceCore).configProvider.createConfig()
    synchronized(innerLock) { config = switch }
    return switch.data
  }

  fun callbackOnSeeked() {
    synchronized(innerLock) {
      // The callbacks refresh stateSafe from the native state before acting.
      stateSafe = state
      val session = current
      if (session != null) {
        if (session == null) throw RuntimeException("!current")
        (host.service as PlayerServiceCore).handler.obtainMessage(2).sendToTarget()
      }
    }
  }

  fun callbackOnEnded(reason: Int) {
    synchronized(innerLock) {
      stateSafe = state
      val session = current
      val pendingSession = pending
      // Reasons 1, 4, 8 and 32 end every session. Reason 2 only reports a pause, and reason 16
      // only reports a coming end.
      if (reason == 8 || reason == 32 || reason == 4 || reason == 1) {
        // Auto advance is tried only while playing (stateSafe 1), and never for reason 4.
        var tryAutoAdvance = reason != 4 && stateSafe == 1
        var endedWithAutoAdvance = false
        if (pendingSession != null) {
          Log.e(TAG, "callbackOnEnded pendingEnd=$reason tryAutoAdvance=$tryAutoAdvance stateSafe=$stateSafe still has mPending=$pendingSession current=$session")
          endedWithAutoAdvance = tryAutoAdvance
          // With a pending session, the next track was already opening. Under auto advance it ends
          // with a different kind and the flag is consumed, so the current session's end cannot
          // claim auto advance a second time.
          endPendingTrack(stateSafe, if (tryAutoAdvance) 131072 else 327680)
          tryAutoAdvance = false
        }
        if (session != null) {
          Log.e(TAG, "callbackOnEnded pendingEnd=$reason tryAutoAdvance=$tryAutoAdvance still has current=$session")
          endCurrentTrack(stateSafe, 327680)
          // Example: reason 8 while playing with no pending session ends the current session with
          // auto advance, so no stopped message is sent. Reason 4 leads to message 6 instead.
          endedWithAutoAdvance = endedWithAutoAdvance || tryAutoAdvance
        }

        if (!endedWithAutoAdvance) {
          Log.e(TAG, "callbackOnEnded pendingEnd=$reason !endedWithAutoAdvance =>sendOnPipelineStoppedEvent")
          (host.service as PlayerServiceCore).handler.obtainMessage(6, reason, 0).sendToTarget()
        }
        return
      }

      if (reason == 2) {
        // Reason 2 reports a pause only when the native state really is paused (2).
        if (stateSafe == 2) {
          (host.service as PlayerServiceCore).handler.obtainMessage(3, 6291456, 0, this).sendToTarget()
        }
      } else if (reason == 16 && session != null) {
        val flags = session.flags
        // Sessions with flag 0x40000 that are not cues send no ending event here.
        if ((flags and 0x40000) != 0 && (flags and 0x10000) == 0) return
        sendOnTrackEndingEvent(stateSafe, 139264)
      }
    }
  }

  fun callbackOnDecoderClosed(sessionA: Int, decoderType: Int) {
    synchronized(innerLock) {
      // Decoder type 2 selects a different end kind for the current session.
      val endState = if (decoderType == 2) 196608 else 131072
      stateSafe = state

      val session = current
      // Closing the current session's decoder only reports that session as ending, whereas closing
      // the pending one ends it outright.
      if (session != null && session.serial == sessionA) {
        sendOnTrackEndingEvent(stateSafe, endState)
        return
      }
      val session1 = pending
      if (session1 != null && session1.serial == sessionA) {
        endPendingTrack(stateSafe, 262144)
      }
    }
  }

  fun callbackOnDecoderOpened(
    sessionA: Int, durationMs: Int, flags: Int,
    playFlags: Long, playerDuration: Int,
    sessionDuration: Int, seekDuration: Int,
    pregapMs: Int, decoderNameID: Int, codecName: String?, eq30Hash29: Int,
    fade: Boolean, formatBase: Int, playerForwardMS: Float,
    playerBackwardMS: Float,
    formatTempo: Float,
    appendFrames: Float,
  ) {
    // The plugin lookup and its name are resolved before the lock is taken.
    val decoderName = pluginManager.getNativePluginById(decoderNameID)
    val decoderNameStr: String?
    val packageName: String?
    if (decoderName != null) {
      decoderNameStr = decoderName.getName(context)
      packageName = decoderName.packageName
    } else {
      decoderNameStr = null
      packageName = null
    }
    synchronized(innerLock) {
      val session = pending
      // A callback for a serial that is no longer pending, because it was replaced or ended, is
      // dropped.
      if (session == null || session.serial != sessionA) {
        Log.e(TAG, "callbackOnDecoderOpened no pending track for serial=$sessionA, ignoring")
        return
      }
      val info = session.track.info
      // The track info keeps its own endSilenceMs and extras; every other field is overwritten
      // with the decoder's values.
      info.set(
        seekDuration,
        pregapMs,
        sessionDuration,
        playerDuration,
        durationMs,
        flags,
        info.endSilenceMs,
        decoderNameStr,
        packageName,
        codecName,
        eq30Hash29,
        fade,
        formatBase,
        playerForwardMS,
        playerBackwardMS,
        formatTempo,
        appendFrames,
        info.extras,
      )

      // Cue sessions keep the duration and end-fade choice set when they were queued. Only non-cue
      // sessions take the decoder's values and get an end event position here.
      if ((session.flags and 0x10000) == 0) {
        session.useEndFade = fade
        session.durationMs = durationMs
        updateEndEventPosition(session)
      }
      val setTrackParams = session.trackParams
      if (setTrackParams != null) {
        applyTrackParams(session.serial, setTrackParams)
      }
      // State 4 records that the decoder is open. The session becomes current only after both this
      // callback and callbackOnDspTrackStarted have run, in whichever order they arrive.
      val prevState = session.state
      session.state = 4
      stateSafe = state

      // the DSP already attached this track, so it becomes current now
      if (prevState == 2) {
        if (current != null) endCurrentTrack(stateSafe, 196608)

        current = pending
        pending = null
        sendOnTrackStartedEvent()
      }
    }
  }

  fun callbackOnDecoderOpenFailed(sessionA: Int, decoderType: Int) {
    synchronized(innerLock) {
      val session = pending
      // Only the pending session with this serial is ended.
      if (session != null && session.serial == sessionA) {
        stateSafe = state
        endPendingTrack(stateSafe, 262144)
      }
    }
  }

  fun callbackOnReconfigureDone() {
    var reconfigured = false
    synchronized(innerLock) {
      // The format and the flag are read and cleared under the lock; the sink, the plugins and the
      // handler are told only after the lock is released.
      val hack = getFormatLocked()
      format = hack
      reconfigured = reconfigureNeeded
      reconfigureNeeded = false
      hack
    }.let { hack ->
      outputSink.onFormatChanged(hack)

      // Event 19 is sent when reconfigureNeeded was set (it starts true, and handleCommand's
      // reconfigure bit sets it), otherwise 18.
      pluginManager.notifyPipelineEvent(if (reconfigured) 19 else 18, this)
      (host.service as PlayerServiceCore).handler.obtainMessage(7, 0, 0, hack).sendToTarget()
    }
  }

  fun callbackOnMsg(
    pluginID: Int,
    msg: Int,
    param: Int,
  ): Boolean {
    val manager = pluginManager
    val pluginInfo = manager.getNativePluginById(pluginID)
    if (pluginInfo == null) {
      DebugLog.log("NativePluginManager", "!plugin for pluginID=" + pluginID)
    } else {
      val service = manager.getService(pluginInfo.uniq_name)
      if (service == null) {
        DebugLog.log("NativePluginManager", "!service for plugin=$pluginInfo")
      } else {
        if ((pluginInfo.flags and Int.MIN_VALUE) == 0) {
          throw RuntimeException("TODO")
        }
        // The message is only logged, under the service's monitor, and false is returned.
        synchronized(service) {
          DebugLog.log("InternalPluginService", "unhandled msg=$msg param=$param me=$service")
        }
      }
    }
    return false
  }

  fun callbackOnMsg(
    pluginID: Int,
    msg: Int,
    data: ByteArray,
  ): Boolean {
    val manager = pluginManager
    val core = host.core as PlayerServiceCore

    val plugin = manager.getNativePluginById(pluginID)
    if (plugin == null) {
      DebugLog.log("NativePluginManager", "no plugin for pluginID=" + pluginID)
      return false
    }

    val service = manager.getService(plugin.uniq_name)
    if (service == null) {
      DebugLog.log("NativePluginManager", "no service for pluginID=$pluginID plugin=$plugin")
      return false
    }

    if ((plugin.flags and Int.MIN_VALUE) == 0) {
      throw RuntimeException("TODO")
    }
    // The message is handled under the service's monitor, so messages to one service run one at a
    // time, and the service's result is returned to the caller.
    synchronized(service) { return service.handleDataMsg(msg, data, core) }
  }

  fun callbackOnMsg(
    plugin: Int,
    what: Int,
    p1: Int,
    p2: Int,
  ): Boolean {
    val manager = pluginManager
    val core = host.core as PlayerServiceCore

    val pluginInfo = manager.getNativePluginById(plugin)
    if (pluginInfo == null) {
      DebugLog.log("NativePluginManager", "!plugin for pluginID=$plugin")
      return false
    }

    val service = manager.getService(pluginInfo.uniq_name)
    if (service == null) {
      DebugLog.log("NativePluginManager", "!service for plugin=$pluginInfo")
      return false
    }

    if ((pluginInfo.flags and Int.MIN_VALUE) == 0) {
      throw RuntimeException("TODO")
    }
    // Runs under the service's monitor like the data variant, returning the service's result.
    synchronized(service) { return service.handleMsg(what, p1, p2, core) }
  }

  fun callbackOnDspTrackStarted(sessionA: Int, endSilence: Int) {
    synchronized(innerLock) {
      val session = pending
      stateSafe = state
      // stateSafe is refreshed even when the serial does not match.
      if (session == null || session.serial != sessionA) return
      val sessionData = session.track

      // A positive end silence reported by the DSP replaces the track's own value.
      if (endSilence > 0) {
        sessionData.info.endSilenceMs = endSilence
      }
      // the decoder is already opened, so the track becomes current now
      if (session.state == 4) {
        // The previous current session is ended before the pending one takes its place.
        if (current != null) endCurrentTrack(stateSafe, 196608)

        current = pending
        pending = null
        sendOnTrackStartedEvent()
      } else session.state = 2
    }
  }

  fun callbackOnDspTrackEnded(sessionA: Int) {
    synchronized(innerLock) {
      val session = current
      stateSafe = state
      // Only the current session with this serial is ended; a late event for an older session is
      // ignored.
      if (session == null || session.serial != sessionA) return
      endCurrentTrack(stateSafe, 196608)
    }
  }

  /**
   * Format flag bit 8 means no seeking. The same bit also forces the gains, the advance mode, the
   * fade flags and a hard pause elsewhere in this class.
   */
  fun isSeekAllowed(): Boolean = (format.flags and 8L) == 0L

  fun requestSeek(seekMS: Int, preferExtractor: Boolean) {
    synchronized(innerLock) {
      val session = current
      if (nativePipeline != 0L) {
        if (stateSafe != 3 && stateSafe != 0 && session != null) {
          // Sessions with flag 0x20000 cannot be seeked.
          if ((session.flags and 0x20000) != 0) {
            Log.e(TAG, "requestSeek FAIL as stream")
            return
          }
          // The target is stored and bit 0x200 posted; execRequestSeek applies it on the loop
          // thread. A second request before then overwrites the first.
          pendingSeekMS = seekMS
          pendingSeekFlag = preferExtractor
          native_post_cmd(nativePipeline, 512, 0)
          return
        }
        Log.e(TAG, "requestSeek FAIL as bad state=$stateSafe or session is null, session=$session")
        return
      }
      Log.e(TAG, "no pipeline", Exception())
    }
  }

  fun getConfig(): PipelineConfig {
    synchronized(innerLock) {
      return this.config
    }
  }

  fun postStopAllCommand(): Boolean {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        // Bit 0x10000000 makes handleCommand set reconfigureNeeded and request a native
        // reconfigure.
        native_post_cmd(nativePipeline, 268435456, 0)
        return true
      } else {
        Log.e(TAG, "no pipeline", Exception())
        return false
      }
    }
  }

  fun postResetCommand() {
    synchronized(innerLock) {
      if (nativePipeline != 0L) {
        native_post_cmd(nativePipeline, 134217728, 0)
      } else {
        Log.e(TAG, "no pipeline", Exception())
      }
    }
  }

  fun execStop(closeAllNode: Boolean) {
    // Runs from handleCommand with the lock held; a state of 3 means there is nothing to stop.
    val state = this.state
    if (state == 3) return

    val ret = native_stop(nativePipeline, fadeEnabled, closeAllNode)
    stateSafe = this.state

    if (ret == 0) {
      // When not closing all and the pipeline is now stopped (0), the current and pending sessions
      // are ended. With closeAll they are left as they are.
      if (!closeAllNode && stateSafe == 0) {
        if (current != null) endCurrentTrack(stateSafe, 327680)

        if (pending != null) endPendingTrack(stateSafe, 327680)
      }
      (host.service as PlayerServiceCore).handler.obtainMessage(3, 0, 0, this).sendToTarget()
      return
    }
    Log.e(TAG, "failed to stop ret=$ret")
  }

  fun execResume() {
    val state = this.state
    // Resume is attempted from states 0, 1 and 2, and counts as done only when the state
    // afterwards is 1.
    if (state != 0 && state != 1 && state != 2) return
    val resume = native_resume(nativePipeline, fadeEnabled)
    stateSafe = this.state
    if (resume == 0 && stateSafe == 1) {
      (host.service as PlayerServiceCore).handler.obtainMessage(3, 0, 0, this).sendToTarget()
      return
    }
    Log.e(TAG, "failed to resume ret=$resume stateSafe=$stateSafe")
  }

  fun execStateCommand(stateCommand: Int) {
    var stateCommand = stateCommand
    stateCommand = stateCommand and 0xf

    val state = this.state
    // Pausing is tried only while playing (state 1).
    if (state != 1) return

    // without fades only a hard pause is possible
    if (!isSeekAllowed()) stateCommand = 5
    // Command 4 pauses without a fade even when fades are enabled, while 2 follows the fade
    // setting. Example: with fadeEnabled true, command 4 calls native_pause(..., false).
    val fadeEnabled = this.fadeEnabled && stateCommand != 4
    val ret: Int
    when (stateCommand) {
      2, 4 -> {
        ret = native_pause(nativePipeline, fadeEnabled)
      }

      5 -> {
        ret = native_pause_hard(nativePipeline)
      }

      else -> {
        DebugLog.log(TAG, "IGNORE BAD stateCommand=$stateCommand")
        return
      }
    }
    stateSafe = this.state

    // Success needs both a result of 0 and a paused state (2).
    if (ret == 0 && stateSafe == 2) {
      (host.service as PlayerServiceCore).handler.obtainMessage(3, 2097152, 0, this).sendToTarget()
      return
    }
    Log.e(TAG, "failed to pause ret=$ret")
  }

  /** Handles a command from the native thread, lock must be held */
  private fun handleCommand(jCommandId: Int) {
    // The bits are checked in a fixed order: reconfigure, open, seek, end-position update, then
    // the low four bits select a state command. One wake can carry several of them.
    if ((jCommandId and 0x10000000) != 0) {
      this.reconfigureNeeded = true
      val res = native_request_reconfigure(nativePipeline)
      if (res != 0) {
        Log.e(TAG, "FAILED native_request_reconfigure res=$res", Exception())
      }
    }
    if ((jCommandId and 0x100) != 0) {
      execRequestOpen()
    }
    if ((jCommandId and 0x200) != 0) {
      execRequestSeek()
    }
    // recalculate the end event positions, e.g. after fade settings changed
    if ((jCommandId and 0x8000000) != 0) {
      val current = this.current
      if (current != null) {
        if ((current.flags and 0x10000) == 0) {
          // A non-cue session gets an end position only once its decoder is open (state 4 or
          // more), since its durationMs comes from callbackOnDecoderOpened.
          if (current.state >= 4) {
            updateEndEventPosition(current)
          }
        } else {
          // A cue session measures from the cue's end within the file, startOffsetMs + durationMs,
          // with the end fade applied unless it was merged.
          val endPosition = getEndEventPosition(current.startOffsetMs + current.durationMs, true, !current.merged, current.crossfadeAllowed)
          native_set_end_event_position_ms(nativePipeline, current.serial, endPosition)
        }
      }
      val pending = this.pending
      if (pending != null) {
        if ((pending.flags and 0x10000) == 0) {
          if (pending.state >= 4) {
            updateEndEventPosition(pending)
          }
        } else {
          val endPosition = getEndEventPosition(pending.startOffsetMs + pending.durationMs, true, !pending.merged, pending.crossfadeAllowed)
          native_set_end_event_position_ms(nativePipeline, pending.serial, endPosition)
        }
      }
    }

    val cmd = jCommandId and 0xf
    when (cmd) {
      0 -> {}
      // 1 and 6 resume; 2, 4 and 5 pause; 3 and 7 stop, and 7 closes all.
      1, 6 -> execResume()
      2, 4, 5 -> execStateCommand(jCommandId)
      3 -> execStop(false)
      7 -> execStop(true)
      else -> {
        Log.e(TAG, "bad command received=0x" + cmd.toHexString() + " stateSafe=" + stateSafe)
      }
    }
    // stateSafe is refreshed after every command, whichever branches ran.
    stateSafe = native_get_state(nativePipeline)
  }

  /** Opens the requested track, lock must be held */
  fun execRequestOpen() {
    val session = requested
    // The request is taken and cleared first, so a failure below does not retry it.
    requested = null
    if (session == null) {
      Log.e(TAG, "execRequestOpen - no track")
      return
    }
    val flags = session.flags
    val isCue = (flags and 0x10000) != 0
    var seekMS = session.seekMs
    val forceGapless: Boolean
    var openMode: Int
    // The open mode comes from the session flags, checked in order: 0x800 on a non-cue forces mode
    // 1 and gapless; 0x400 gives 4; 0x1000 takes the mode from crossfadeMode; otherwise the manual
    // advance setting applies.
    if (!isCue && (flags and 0x800) != 0) {
      forceGapless = true
      openMode = 1
    } else if ((flags and 0x400) != 0) {
      forceGapless = false
      openMode = 4
    } else if ((flags and 0x1000) != 0) {
      // Example: crossfadeMode 3 gives 1 when crossfade is not allowed and 3 when it is.
      openMode = when (crossfadeMode) {
        0 -> 1
        1 -> 5
        2 -> 3
        3 -> if (!session.crossfadeAllowed) 1 else 3
        else -> throw RuntimeException("crossfade_auto_advance=$manualAdvanceMode")
      }
      forceGapless = false
    } else {
      val format = this.format
      openMode = 6
      if ((format.flags and 8L) == 0L) {
        when (manualAdvanceMode) {
          0 -> {}
          // Mode 1 picks 4 when the output latency is at least 500 ms and 2 otherwise; a latency
          // of 480 gives 2.
          1 -> openMode = if (format.latencyMs >= 500) 4 else 2
          2 -> openMode = 3
          else -> throw RuntimeException("fade_manual_advance=$manualAdvanceMode")
        }
      }
      forceGapless = false
    }
    if (seekMS < 0) {
      DebugLog.log(TAG, "got seekMS < 0")
      seekMS = 0
    }
    // Every open takes a new serial, even one that is later merged and switched to gaplessSerial.
    session.serial = serialCounter++
    if (isCue) {
      if ((session.flags and 0x100) != 0) {
        // Flag 0x100 starts 5000 ms before the end. A 200000 ms cue starts at 195000, and a cue
        // shorter than 5000 starts at 0; the cue's file offset is then added. Non-cue sessions
        // pass -5000 instead.
        seekMS = Math.max(0, session.durationMs - 5000)
      }
      seekMS += session.startOffsetMs
    } else if ((session.flags and 0x100) != 0) {
      seekMS = -5000
    }
    if (pending != null) {
      // A pending session that has not started yet is replaced by this one.
      endPendingTrack(stateSafe, 196608)
    }
    var prev = current
    val samePath: Boolean
    var openFlags: Int
    if (isCue) {
      session.useEndFade = true
      samePath = prev != null && prev.path == session.path
      var merged = false
      // Merging into the playing session needs all of: playing, no seek, the same file, auto
      // advance flag 0x1000, a crossfade mode condition, a chain in progress (gaplessSerial and
      // prefetchSerial positive), the next cue index and a later start offset.
      if (stateSafe == 1 && session.seekMs == 0 && samePath && (session.flags and 0x1000) != 0) {
        val mode = crossfadeMode
        if ((mode != 2 || mode == 3 && !session.crossfadeAllowed) && gaplessSerial > 0 && prefetchSerial > 0 &&
          session.cueIndex == prefetchSerial + 1 && prev != null && session.startOffsetMs > prev.startOffsetMs
        ) {
          // the next cue of the same file continues the playing session without reopening
          stateSafe = native_get_state(nativePipeline)
          val track = session.track
          val info = prev.track.info
          // The merged cue copies the previous cue's decoder info, because no decoder is opened
          // for it.
          track.info.set(
            info.seekDuration, info.pregapMs, info.sessionDuration, info.playerDuration, info.durationMs,
            info.flags, info.endSilenceMs, info.decoderName, info.decoderPackage, info.codecName,
            info.eq30Hash29, info.fade, info.formatBase, info.playerForwardMS, info.playerBackwardMS,
            info.formatTempo, info.appendFrames, info.extras,
          )
          endCurrentTrack(stateSafe, 196608)
          // It takes the chain's serial, so later callbacks, which match sessions by serial, keep
          // finding it.
          session.serial = gaplessSerial
          current = session
          session.state = 4
          pending = null
          sendOnTrackStartedEvent()
          val trackParams = session.trackParams
          if (trackParams != null) {
            applyTrackParams(gaplessSerial, trackParams)
          }
          if ((session.flags and 0x40000) != 0) {
            native_route_msg(nativePipeline, 1, 2, 0, gaplessSerial, 1)
          }
          prev = session
          merged = true
        }
      }
      // A cue that is not merged starts a new chain under its own serial. For the same file, the
      // mode comes from getTransitionMode, and with auto advance the current session is ended
      // first.
      if (!merged) {
        if (samePath) {
          openMode = getTransitionMode(session.crossfadeAllowed)
          if ((session.flags and 0x1000) != 0) {
            endCurrentTrack(stateSafe, 196608)
          }
        }
        gaplessSerial = session.serial
      }
      prefetchSerial = session.cueIndex
      session.merged = merged
      // The end position is set before any open. A merged cue returns here without a native open.
      val endPosition = getEndEventPosition(session.startOffsetMs + session.durationMs, true, !merged, session.crossfadeAllowed)
      native_set_end_event_position_ms(nativePipeline, session.serial, endPosition)
      if (merged) {
        return
      }
      openFlags = 4096
    } else {
      // Non-cue opens reset the cue chain.
      prefetchSerial = -1
      gaplessSerial = 0
      openFlags = 0
      samePath = false
    }
    // After a cue the open mode is replaced: 1 when gapless is forced, otherwise getTransitionMode
    // with the previous cue's permission. The exception is the next cue of the same file under the
    // crossfade mode condition, which uses 1.
    if (prev != null && (prev.flags and 0x10000) != 0) {
      openMode = if (!forceGapless) {
        if (session.cueIndex == prev.cueIndex + 1 && samePath && (session.flags and 0x1000) != 0) {
          val mode = crossfadeMode
          if (mode != 2 || mode == 3 && !session.crossfadeAllowed) 1 else getTransitionMode(prev.crossfadeAllowed)
        } else {
          getTransitionMode(prev.crossfadeAllowed)
        }
      } else {
        1
      }
    }
    val sessionFlags = session.flags
    if ((sessionFlags and 0x40000) != 0) {
      openFlags = openFlags or 0x2000
    }
    // 0x4000 is added when any of the flags 0x20000, 0x80000 or 0x100000 is set, the bits of mask
    // 0x1a0000.
    val requestFlags = if ((sessionFlags and 0x1a0000) != 0) openFlags or 0x4000 else openFlags
    val descriptor = session.fd
    val res = native_request_open(
      nativePipeline, session.path, descriptor?.fd ?: -1, session.wrappedFd,
      session.serial, seekMS, openMode or requestFlags,
    )
    // On failure only an end event is sent; pending stays empty, because any previous pending
    // session was ended above.
    if (res < 0) {
      Log.e(TAG, "failed to start track=$session err=$res")
      notifyTrackEvent(session, 262144, 0)
      return
    }
    if (pending != null) {
      pending = null
    }
    // State 1 marks the session as opening; the decoder and DSP callbacks move it to 4 or 2 and
    // then make it current.
    session.state = 1
    pending = session
  }

  /** Seeks the current session to the pending seek position, lock must be held */
  fun execRequestSeek() {
    val session = current
    if (stateSafe != 3 && stateSafe != 0 && session != null) {
      val seekMS = pendingSeekMS
      // Cue positions are relative to the cue, so the start offset is added: seeking to 30000 in a
      // cue starting at 120000 sends 150000.
      val position = if ((session.flags and 0x10000) != 0) seekMS + session.startOffsetMs else seekMS
      val flag = if (pendingSeekFlag) 1 else 0
      // Without accurate seeking the bits of 6 are OR-ed in; for example, an inaccurate seek that
      // prefers the extractor sends 7.
      val seekFlags = if (!seekAccurate) flag or 6 else flag
      native_seek(nativePipeline, session.serial, position, seekFlags)
      // The stored request is cleared once it has been applied.
      pendingSeekMS = 0
      pendingSeekFlag = false
      return
    }
    Log.e(TAG, "execRequestSeek - bad state")
  }

  /**
   * Returns the position at which the end event is sent, shifted back by the transition time where possible
   */
  fun getEndEventPosition(positionMS: Int, useEndFade: Boolean, applyEndFade: Boolean, crossfadeAllowed: Boolean): Int {
    val transitionOffsetMS = this.transitionOffsetMS
    // Positions up to transitionOffsetMS + 5000 are never shifted.
    if (positionMS > transitionOffsetMS + 5000) {
      val endFade = if (applyEndFade) endFadeMS else 0
      // Example with transitionOffsetMS 5000, endFadeMS 2000 and a position of 200000: mode 0
      // gives 198000 with the end fade applied and 200000 without it, mode 2 gives 195000, and
      // mode 1 gives 198000 when useEndFade is set.
      val endPosition = when (crossfadeMode) {
        0 -> positionMS - endFade
        1 -> if (useEndFade) positionMS - endFadeMS else positionMS - transitionOffsetMS
        2 -> positionMS - transitionOffsetMS
        3 -> if (!crossfadeAllowed) positionMS else positionMS - transitionOffsetMS
        else -> throw RuntimeException("fadeManualAdvance=$manualAdvanceMode")
      }
      // A shift that would land below 0 or beyond the position falls back to the unshifted
      // position.
      if (endPosition >= 0 && endPosition <= positionMS) {
        return endPosition
      }
    }
    return positionMS
  }

  fun getTransitionMode(crossfadeAllowed: Boolean): Int {
    // Format flag 8 (no seeking) always gives 6. Otherwise crossfadeMode 0 gives 4, 2 gives 3, 3
    // gives 3 or 2 depending on the permission, and 1 gives 2.
    if ((format.flags and 8L) != 0L) {
      return 6
    }
    return when (crossfadeMode) {
      0 -> 4
      2 -> 3
      3 -> if (crossfadeAllowed) 3 else 2
      else -> 2
    }
  }

  fun updateEndEventPosition(session: PipelineSession) {
    // Flag 0x40000 suppresses the end fade. The native position is sent only when it differs from
    // durationMs.
    val applyEndFade = (session.flags and 0x40000) == 0
    val endPosition = getEndEventPosition(session.durationMs, session.useEndFade, applyEndFade, session.crossfadeAllowed)
    if (endPosition != session.durationMs) {
      native_set_end_event_position_ms(nativePipeline, session.serial, endPosition)
    }
  }

  fun applyTrackParams(serial: Int, params: TrackInfo) {
    val pipeline = nativePipeline
    if (pipeline != 0L) {
      // The floats are sent as their raw IEEE 754 bits because the routed message carries only
      // ints; the serial identifies the session.
      native_route_msg(
        pipeline, 2, 258, 0, serial, params.formatBase,
        params.formatTempo.toRawBits(), params.appendFrames.toRawBits(),
        params.playerForwardMS.toRawBits(), params.playerBackwardMS.toRawBits(),
      )
    }
  }

  fun endPendingTrack(stateA: Int, trackState: Int) {
    // The event is sent before the field is cleared, so notifyTrackEvent still sees the session as
    // pending and marks it 32.
    pending?.let { notifyTrackEvent(it, stateA, trackState) }
    this.pending = null
  }

  fun endCurrentTrack(stateA: Int, trackState: Int) {
    // As with the pending session, the event goes out while the session is still current, so it is
    // marked 32 before the field is cleared.
    current?.let { notifyTrackEvent(it, stateA, trackState) }
    current = null
  }

  fun sendOnTrackStartedEvent() {
    val session = current
    if (session == null) {
      Log.e(TAG, "sendOnTrackStartedEvent IGNORE !current=" + session)
      return
    }
    // State 8 marks the session as started. Message 1 carries stateSafe and the serial as its args
    // and the track as its object.
    session.state = 8
    val data = session.track
    val h = stateSafe
    val id = session.serial
    val main = (host.service as PlayerServiceCore).handler
    val event = main.obtainMessage(1, h, id, data)
    event.sendToTarget()
  }

  fun sendOnTrackEndingEvent(stateA: Int, kind: Int) {
    val session = current
    // A session with serial 0 or less gets no ending event.
    if (session == null || session.serial <= 0) {
      Log.e(TAG, "sendOnTrackEndingEvent IGNORE !current=" + session)
      return
    }
    // State 16 marks the session as ending; message 4 ORs the state with the kind into its first
    // arg.
    session.state = 16
    val data = session.track

    val main = (host.service as PlayerServiceCore).handler
    val event = main.obtainMessage(4, stateA or kind, 0, data)
    event.sendToTarget()
  }

  fun notifyTrackEvent(s: PipelineSession, stateA: Int, trackState: Int) {
    when {
      // Only a session that is still current or pending is marked ended (32), but the event is
      // sent either way, with the state and kind OR-ed into the first arg.
      s == current -> s.state = 32
      s == pending -> s.state = 32
    }
    val data = s.track

    (host.service as PlayerServiceCore).handler.obtainMessage(5, stateA or trackState, 0, data).sendToTarget()
  }

  fun callbackOnErrorMsg(plugin: Int, msgServerSide: String?) {
    // A null or empty message is only logged; any other reaches the handler as message 8 with the
    // plugin id.
    if (msgServerSide == null || msgServerSide.length == 0) {
      DebugLog.log("Pipeline2", "!msg" + " pluginID=" + plugin)
      return
    }
    (host.service as PlayerServiceCore).handler.obtainMessage(8, plugin, 0, msgServerSide).sendToTarget()
  }

  fun callbackOnMsgBusMsg(bus: Int, p1: Int, p2: Int, p3: Int, p4: Any?): Boolean {
    // Bus 0 means no bus: nothing is posted and false is returned.
    return if (bus != 0) {
      msgBusHelper.getMsgBus(bus).post(p1, p2, p3, p4)
      true
    } else {
      false
    }
  }

  companion object {
    private const val TAG = "Pipeline2"
  }
}
