/*
 * Runs the core of the audio player service. The constructor builds the handlers on a dedicated
 * player thread, the state and message buses, and the helpers for pipeline, tracks, output, volume
 * and media session; it throws if the native library or the application is unavailable.
 * initialize() must follow: it creates the PlayerHandler, the queue, the wake locks and the
 * broadcast receivers, and releases uiHandler's deferred start. destroy() undoes this under lock
 * and quits the player thread last. Commands arrive through onBusMsg and processIntent, and most
 * of them reach handleApiCommand. Playback state comes from the ready pipeline, with lastState as
 * the fallback.
 */
package com.lanvobex.audioplayer.player

import common.BinderStub
import lib.AdjustVolumeTask
import lib.AndroidCompat
import lib.ApiIntents
import common.AppState
import lib.AudioOutputMonitor
import lib.AudioRouteHelper
import lib.BtAnalyzeHelper
import lib.BtProfileListener
import lib.Category
import lib.CommandUtils
import lib.CoreAction
import lib.CoreFailureHandler
import lib.CoreHandler
import lib.CoreMsgHandler
import lib.CorePlugin
import lib.CurrentTrackChange
import common.DebugLog
import lib.DebugPrefs
import common.DeviceInfo
import lib.DspChange
import unnamed.ErrorReporter
import lib.EventLog
import lib.ExtrasMap
import lib.ForegroundProtectorReceiver
import lib.FreqFormatter
import lib.InterruptionTracker
import lib.KillWarningTask
import lib.LibraryRoot
import lib.ListChange
import lib.MainThreadHandler
import lib.MasterVolume
import lib.MediaMountReceiver
import lib.MediaSessionHelper
import lib.MediaSessionImpl
import lib.MediaSessionProvider
import lib.MilkHelper
import lib.MilkNowPlaying
import lib.MsgUtils
import lib.NativeLoader
import lib.OutputHandler
import lib.PhoneStateMonitor
import lib.PipelineConfigProvider
import lib.PipelineEventHandler
import lib.PipelineManager
import lib.PipelineThread
import lib.PlayerHandler
import lib.PlayerQueue
import lib.PluginMessageQueue
import lib.Prefs
import lib.PresetLoader
import unnamed.QueueEntity
import lib.ReceiverCompat
import lib.ReverbChange
import lib.ScanDecodeApi
import unnamed.WaveScanner
import lib.ServiceForegroundHelper
import lib.ServiceMonitor
import lib.SessionHelper
import lib.SessionMetaHandler
import lib.SessionPolicy
import lib.SessionRunnable
import lib.SessionSetupTask
import lib.SetVolumeTask
import lib.SharedUtils
import lib.SleepTimer
import lib.SystemDialogsReceiver
import lib.TrackCategory
import lib.TrackController
import lib.TrackEntity
import lib.TrackFlags
import lib.TrackInfo
import lib.TrackTextFormatter
import unnamed.PresetScanner
import unnamed.PresetTables
import lib.VolumeCaps

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.session.MediaSession
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.session.B
import android.system.OsConstants
import android.text.TextUtils
import android.util.Log

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.Application
import com.lanvobex.audioplayer.MainActivity
import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.Sync
import com.lanvobex.audioplayer.jni.NativeUtils
import com.lanvobex.audioplayer.player.BTReceiver
import com.lanvobex.audioplayer.plugin.NativePluginInfo
import com.lanvobex.audioplayer.plugin.NativePluginManager
import com.lanvobex.audioplayer.plugin.milk.MilkPluginService
import com.lanvobex.audioplayer.processing.Pipeline2
import com.lanvobex.audioplayer.rest.RestProvider
import com.lanvobex.audioplayer.rest.library.UriAndIds
import lib.ApiIntents as Commands
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus

import internal.MediaSessionHandle
import common.AlbumArtProvider as AAProvider

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Formatter
import java.util.Locale

/**
 * One core exists per PlayerService. makeCurrentInstance and destroy maintain the shared companion
 * instance. The destroyed flag is set either by a failed constructor or by destroy. Once it is
 * set, the data and bus handlers and initialize return at once, and the two plugin queue methods
 * return false instead of queueing.
 */
@SuppressLint("UnclosedTrace")
class PlayerServiceCore(service: PlayerService) : PluginMessageQueue, MsgBusSubscriber {

    val service: PlayerService = service
    /**
     * This monitor guards the destroyed checks in the plugin queues, the teardown in destroy, and
     * instance switching. destroy and makeCurrentInstance both take it before instanceLock, so the
     * two locks are always nested in that order. It is also handed to the interruption tracker,
     * the pipeline manager and the output helper.
     */
    val lock: Any = Any()

    val context: Context
    val audioManager: AudioManager
    val pluginManager: NativePluginManager
    val artProvider: AAProvider
    val trackManager: PipelineThread
    val closeDialogsReceiver: InterruptionTracker
    /**
     * Every handleApiCommand call reuses this buffer and clears it first. StringBuilder is not
     * synchronized, so two commands must not be logged from different threads at the same time.
     */
    val logBuilder = StringBuilder()
    /**
     * getTempCache creates this lazily, and destroy closes it.
     */
    var phoneState: PhoneStateMonitor? = null

    /**
     * Both mount receivers are built in the constructor with modes 0 and 1. initialize registers
     * them on tempCache, and destroy unregisters them and then sets them to null.
     */
    var mountReceiver: MediaMountReceiver? = null
    var unmountReceiver: MediaMountReceiver? = null
    /**
     * initialize or destroy creates this on first use. It is registered only on API 26 and later,
     * and destroy unregisters it only there.
     */
    var btReceiver: BTReceiver? = null
    /**
     * This is only created below API 31, for CLOSE_SYSTEM_DIALOGS. It is null otherwise, so both
     * its registration and its unregistration are skipped.
     */
    var appHandler: SystemDialogsReceiver? = null
    /** Posts the screen's turning on and off (msg_app_screen_on) on the app bus. */
    private val screenReceiver = SystemDialogsReceiver(2)

    /**
     * tempCache, uiHandler and the lazy pipeline event handler all share this thread's looper.
     * destroy quits it as its final step, after those handlers have been cleared.
     */
    val playerThread: HandlerThread
    val tempCache: CoreHandler
    /**
     * This handler receives forwarded bus commands and the seek message 3 that scheduleSeek posts.
     * It starts with startDeferred set, and that flag is cleared only when initialize sends
     * message -1.
     */
    val uiHandler: CoreMsgHandler
    /**
     * This handler runs on the main looper, unlike tempCache and uiHandler. detectTaskKilling
     * posts its kill warning here.
     */
    val coreHandler: MainThreadHandler
    val foregroundProtector: ForegroundProtectorReceiver
    val playerStateBus: StateBus
    val playerMsgBus: MsgBus
    val playerCmdBus: MsgBus
    val appStateBus: StateBus
    val appMsgBus: MsgBus
    val sleepTimer: SleepTimer
    val pipelineManager: ServiceMonitor
    val crashLogger: AudioOutputMonitor
    val foregroundHelper: PipelineManager
    val crossfadeHelper: TrackController
    /**
     * initialize assigns this, so it is null before that. The DSP commands and the screen handler
     * check it before posting messages 5 and 6.
     */
    var playerHandler: PlayerHandler? = null
    val mediaSessionHelper: MediaSessionHelper
    val outputHelper: ServiceForegroundHelper
    val audioRouteHelper: AudioRouteHelper
    val masterVolumeManager: MasterVolume
    /**
     * initialize creates the scan thread behind this. destroy stops that thread and joins it.
     */
    var scanDecodeApi: WaveScanner? = null
    var milkHelper: MilkHelper? = null
    /**
     * detectTaskKilling assigns this. It holds a task only when the warning could not be posted at
     * once because no activity was active; otherwise it is null.
     */
    var taskKillDetector: KillWarningTask? = null

    var sessionHelper: SessionHelper? = null
    var binder: BinderStub? = null
    var serviceBound = false

    /** The pipeline's events, on the player thread. */
    val handler: PipelineEventHandler by lazy { PipelineEventHandler(playerThread.looper, this) }
    /** Builds the config a pipeline asks for. */
    val configProvider = PipelineConfigProvider(this)

    var destroyed = false
    /**
     * While this is true, postDelayedSeekCheck posts nothing. The method reads it under lock.
     */
    var delayedSeekDisabled = false
    /**
     * getPlayerState reports this whenever no pipeline is ready. pausePlaying sets it to
     * STATE_PAUSED, resumePlaying to STATE_PLAYING and resetPlayback to 0. onPipelineCreated reads
     * it to decide whether the restored track loads playing or paused.
     */
    var lastState: Int = 0
    /**
     * This is non-zero while a seek message 3 is pending. scheduleSeek refuses to post another
     * until a cancel path resets it to 0.
     */
    var lastSeekTime = 0L
    /**
     * isRapidRepeat uses this as the time of the previous navigation-style command; 0 means no
     * such command yet.
     */
    var lastCommandTime = 0L
    /**
     * The toggle, pause and resume commands ignore any API command whose "ts" extra is earlier
     * than this value.
     */
    var lastDisconnectTime = 0L

    init {
        context = service.applicationContext
        // The double-underscore names are services the application provides. The non-null casts
        // throw if a service is missing.
        audioManager = context.getSystemService("audio") as AudioManager
        pluginManager = context.getSystemService("__NativePluginManager") as NativePluginManager
        artProvider = context.getSystemService("__AAProvider") as AAProvider
        trackManager = PipelineThread(this)
        closeDialogsReceiver = InterruptionTracker(this, lock)
        unmountReceiver = MediaMountReceiver(this, 1)
        mountReceiver = MediaMountReceiver(this, 0)

        // The cast is nullable, so a missing application is caught by the check below rather than
        // by the cast.
        val application = AUtils.getApplicationOfClass(context, BaseApplication::class.java) as BaseApplication?
        if (!NativeLoader.isLibLoaded() || application == null) {
            Log.e("PlayerServiceCore", "Failed to load, not starting service")
            CoreFailureHandler.onLoadFailed(this)
            if (Build.VERSION.SDK_INT < 26) {
                service.stopSelf()
            }
            destroyed = true
            throw IllegalStateException("isLibLoaded=${NativeLoader.isLibLoaded()} app=$application")
        }

        val buses = application.stateBusHub

        // Priority 0 is the default thread priority. The thread is started before its looper is
        // read.
        val thread = HandlerThread("player service thread", 0)
        thread.start()
        playerThread = thread

        WeakReference(playerThread)

        val threadLooper = playerThread.looper
        // tempCache and uiHandler both run on the player thread, so work posted to either is
        // serialized with the other.
        tempCache = CoreHandler(threadLooper, this)
        // startDeferred stays true until initialize has wired everything up and sends message -1.
        uiHandler = CoreMsgHandler(threadLooper, this).apply { startDeferred = true }
        coreHandler = MainThreadHandler(Looper.getMainLooper(), application, this)

        application.getSystemService("DataCmdExecutor")

        foregroundProtector = ForegroundProtectorReceiver(tempCache)

        playerStateBus = buses.getStateBus(R.id.bus_player)
        playerMsgBus = playerStateBus.getStateMsgBus()
        playerCmdBus = application.msgBusHub.getMsgBus(R.id.bus_player_cmd)

        appStateBus = buses.getStateBus(R.id.bus_app)
        appMsgBus = appStateBus.getStateMsgBus()

        sleepTimer = SleepTimer(this, tempCache, playerStateBus)

        // The service monitor reports through uiHandler on the player thread. initialize starts it
        // only on API 26 and later when its preference is on, and destroy stops it.
        pipelineManager = ServiceMonitor(service, uiHandler, CoreAction(20, this))
        crashLogger = AudioOutputMonitor(service, this, pluginManager, tempCache.getLooper(), audioManager)
        foregroundHelper = PipelineManager(this, lock, uiHandler, audioManager)
        crossfadeHelper = TrackController(this, foregroundHelper, tempCache, playerMsgBus)
        mediaSessionHelper = MediaSessionHelper(this, coreHandler, uiHandler, tempCache)
        outputHelper = ServiceForegroundHelper(this, lock, crossfadeHelper, mediaSessionHelper, appStateBus)
        audioRouteHelper = AudioRouteHelper(audioManager, tempCache)
        masterVolumeManager = MasterVolume(service, audioManager, playerStateBus, mediaSessionHelper, tempCache)

        // This reads the media session wrapper published in player state. Any failure, including
        // the !! on a missing state, is only logged, and the helper fields not yet assigned stay
        // unset. initialize and destroy both check mediaSession for null before using it.
        try {
            val mediaSessionState =
                (playerStateBus.getObjectState(R.id.state_player_media_session)!! as MediaSessionProvider).getWrapper()
            mediaSessionHelper.mediaSession = mediaSessionState
            val token = (mediaSessionState.impl as MediaSessionImpl).token
            // With no token, sessionToken keeps its previous value.
            if (token != null) {
                mediaSessionHelper.sessionToken = token.token as MediaSession.Token
            }
            val holder = mediaSessionState.controllerHolder as MediaSessionHandle?
            if (holder != null) {
                mediaSessionHelper.controllerInfo = (holder.controller as B).В
            }
        } catch (t: Exception) {
            Log.e("PSMediaSessionHelper", "", t)
        }

        // Message 11 goes to the front of tempCache's queue, so it runs ahead of anything already
        // posted there.
        tempCache.sendMessageAtFrontOfQueue(tempCache.obtainMessage(11))

        // Subscribing happens only after every field above is assigned, so onBusMsg never sees a
        // partly built core. The started message is posted last.
        playerCmdBus.subscribe(this)
        appMsgBus.subscribe(this)
        playerMsgBus.post(R.id.msg_player_service_started, 0, 0, null)
    }

    /**
     * Handles a data-change notification. DSP and reverb changes go to the pipeline's DSP. A
     * current-track change reloads that track. A tag edit of the playing track is merged into a
     * rebuilt TrackInfo. Other targets may reload the list or its metadata. stringBusMsg is a bit
     * set: bit 8 decides the queue-entity case, and bit 1 decides whether a category change
     * reloads.
     */
    fun onDataChanged(stringBusMsg: Int, message: Any?) {
        if (destroyed) return
        val isDspChange = message is DspChange
        if (isDspChange || message is ReverbChange) {
            // Without a DSP, both DSP and reverb changes are dropped.
            val dsp = foregroundHelper.getDsp()
            if (dsp != null) {
                val endDevice = playerStateBus.getStringState(R.id.state_player_output_end_device)
                val track = crossfadeHelper.getCurrentTrack()
                val outputType = crashLogger.outputType
                if (isDspChange) {
                    // A DSP change re-sends the current track, output type and end device to the
                    // DSP, then stops.
                    dsp.onOutputChanged(track, outputType, endDevice, true)
                    return
                }
                if (message is ReverbChange) {
                    val reverb = dsp.reverb
                    val pipeline = dsp.pipeline
                    // The preset is read and applied while holding the reverb monitor. With no
                    // preset, the method returns before the changed message is posted.
                    synchronized(reverb) {
                        val preset = reverb.preset ?: return
                        reverb.applyPreset(pipeline, preset.presetId, preset.strength)
                    }
                    dsp.msgBus.postFrom(dsp, R.id.msg_dsp_reverb_changed, 0, 0, dsp)
                    return
                }
            }
            return
        }

        // Everything below needs a queue; without one, the notification is ignored.
        val e = crossfadeHelper
        val library = e.library
        val gg = e.queue ?: return

        if (message is CurrentTrackChange) {
            gg.reloadCurrentTrack()
            e.notifyTrackChanged(0)
            return
        }

        var target: Any? = message
        // A single id that resolves to a track entity is treated as a tag edit. An empty id list
        // is resolved to the entity for the uri and handled further down. Any other case with ids
        // returns.
        if (message is UriAndIds) {
            val metas = message.ids
            if (metas.size == 1 && library.findEntity(message.uri) is TrackEntity) {
                val queue = e.queue
                if (queue == null || library.findEntity(message.uri) !is TrackEntity) return

                val values = message.values
                if (values == null || values.size() == 0 || metas.size != 1) return

                val meta = metas[0]
                val active = e.activeLoad
                val pending = e.pendingLoad
                // The playing track is taken from the active load, or else from the pending one.
                // The edit applies only when that track's id matches the edited id.
                val currentTrack = if (active != null) {
                    active.track
                } else if (pending != null) {
                    pending.track
                } else {
                    null
                }
                if (currentTrack == null || currentTrack.id != meta) return

                val title = values.getAsString("title_tag")
                val album = values.getAsString("album_tag")
                val artist = values.getAsString("artist_tag")
                // At least one of the title, album and artist tags must be present; otherwise
                // nothing changes.
                if (title == null && album == null && artist == null) return

                // Copies the playing track and replaces only the changed tags. A new artist zeroes
                // artistId and albumArtistId, and a new album zeroes albumId, so stale ids are not
                // carried over. For a stream, a new album also becomes the subtitle. The crop
                // fields are folded into one string: mode 1 with edges 0, 0, 100, 100 gives
                // "1,0,0,100,100", and cropMode 0 gives null. With only title_tag "X", every id is
                // kept and "X" becomes the title.
                val newTrack = TrackInfo(
                    currentTrack.id,
                    currentTrack.parentId,
                    currentTrack.dirId,
                    if (artist != null) 0L else currentTrack.artistId,
                    if (artist != null) 0L else currentTrack.albumArtistId,
                    if (album != null) 0L else currentTrack.albumId,
                    currentTrack.trackNo,
                    currentTrack.discNo,
                    currentTrack.year,
                    currentTrack.fileName,
                    currentTrack.fileSize,
                    currentTrack.path,
                    currentTrack.bitRate,
                    currentTrack.mimeType,
                    currentTrack.sampleRate,
                    currentTrack.flags,
                    title ?: currentTrack.title,
                    album ?: currentTrack.album,
                    artist ?: currentTrack.artist,
                    if (TrackFlags.isStream(currentTrack.fileType) && album != null) album else currentTrack.subtitle,
                    currentTrack.composer,
                    currentTrack.channels,
                    currentTrack.bitsPerSample,
                    currentTrack.rating,
                    currentTrack.playCount,
                    currentTrack.durationSec,
                    currentTrack.genre,
                    currentTrack.comment,
                    currentTrack.codec,
                    currentTrack.hasLyrics,
                    currentTrack.replayGain,
                    currentTrack.fileType,
                    currentTrack.isCue,
                    currentTrack.cueIndex,
                    currentTrack.cueOffsetMs,
                    currentTrack.artUri,
                    currentTrack.sourceUri,
                    if (currentTrack.cropMode != 0) "${currentTrack.cropMode},${currentTrack.cropLeft},${currentTrack.cropTop},${currentTrack.cropRight},${currentTrack.cropBottom}" else null,
                    currentTrack.isCached,
                    currentTrack.listPosition,
                    currentTrack.isShuffled,
                    currentTrack.category,
                    currentTrack.entity,
                    currentTrack.listId,
                    currentTrack.listUri,
                    currentTrack.parentCategory,
                    currentTrack.extras,
                    currentTrack.waveform
                )

                // The message's extra parameters are copied over the track's extras. An ExtrasMap
                // is created when the track has none, and keys already present are overwritten.
                val extras = message.extraParams ?: Bundle.EMPTY
                var body = newTrack.extras
                if (body == null) {
                    body = ExtrasMap(8, 0)
                    newTrack.extras = body
                }
                for (key in extras.keySet()) {
                    body.put(key, extras.get(key))
                }

                // The queue takes the rebuilt track first, and only then are listeners told that
                // the track changed.
                queue.setCurrentTrack(newTrack)
                e.notifyTrackChanged(0)
                return
            }
            if (metas.size != 0) return
            target = library.findEntity(message.uri)
        }

        // A queue-entity change is skipped when there is no current track. It is also skipped when
        // the playing track is temporary or its entity is not refreshable, unless that entity is
        // itself a QueueEntity and bit 8 of stringBusMsg is set.
        if (target is QueueEntity) {
            val currentTrack = e.getCurrentTrack() ?: return
            val entity = currentTrack.entity
            if ((TrackFlags.isTemporary(currentTrack.flags) || !entity.isRefreshable()) &&
                (entity !is QueueEntity || (stringBusMsg and 8) == 0)
            ) {
                return
            }
        }
        // ListChange and LibraryRoot targets fall through this block and cause no action.
        if (target !is ListChange && target !is LibraryRoot) {
            // This marker string reloads only the list metadata, not the list itself.
            if ("RestLibraryListMemorizable" == target) {
                gg.reloadListMeta()
                return
            }
            // A null target, the "settings" marker and category targets reload the list. A
            // category reloads when bit 1 is clear, or when the queue has that category loaded.
            // With bit 1 set, unloaded categories are ignored.
            if (target == null || "settings" == target ||
                target is Category && ((stringBusMsg and 1) == 0 || gg.hasEntityLoaded(target))
            ) {
                // Reached only with bit 1 clear. An unloaded track category first reloads the
                // current track. If notifyTrackChanged then returns true, the list reload is
                // skipped.
                if (target is TrackCategory && !gg.hasEntityLoaded(target as Category)) {
                    gg.reloadCurrentTrack()
                    if (e.notifyTrackChanged(0)) return
                }
                e.reloadList(true, false, true, "msg_app_data_changed")
                return
            }
        }
    }

    /**
     * Serves a few command-bus and app-bus messages directly. The rest of the command bus, plus a
     * fixed set of app messages, is handed to uiHandler on the player thread. Any other app
     * message is dropped. Nothing runs after destroy.
     */
    override fun onBusMsg(
        bus: MsgBus?,
        msg: Int,
        arg1: Int,
        arg2: Int,
        obj: Any?
    ) {
        if (destroyed) return
        when (msg) {
            R.id.msg_app_screen_on -> {
                val isScreenOn = arg1 == 1
                // The screen parameter reaches the pipeline only when both the device info and the
                // platform support it. It is set to 1 when the screen is on and 0 when it is off.
                if (DeviceInfo.hasScreenStateParam && AudioPlatform.companion.supportsScreenState()) {
                    val pipeline2 = foregroundHelper.getReadyPipeline()
                    pipeline2?.setParam(0, 3, if (isScreenOn) 1 else 0)
                }
                val state = getPlayerState()
                // playerHandler is read under lock but used outside it. On screen-on, any pending
                // message 6 is removed and a fresh one is sent, so quick repeated screen-on events
                // leave a single message queued.
                synchronized(lock) { playerHandler }?.let { handler ->
                    handler.isScreenOn = isScreenOn
                    if (isScreenOn) {
                        handler.removeMessages(6)
                        handler.sendMessage(handler.obtainMessage(6))
                    }
                }
                // The pause is requested through the command bus rather than by calling
                // pausePlaying here.
                if (!isScreenOn && Prefs.pauseOnScreenOff.value) {
                    EventLog.log(1, "pause_on_screen_off", "PAUSE", null)
                    playerCmdBus.postFrom(null, R.id.cmd_player_pause_playing, 0, 0, "pause_on_screen_off")
                }
                // The state was read before the pause request above, so the lock-screen activity
                // opens whenever playback was running at that point.
                if (state == STATE_PLAYING && Prefs.showLockScreen.value) {
                    val sdk = Build.VERSION.SDK_INT
                    // Before Android 12, skip if the system dialogs were closed recently
                    if (sdk < 31 && System.currentTimeMillis() - SystemDialogsReceiver.lastCloseTime < 10000L) {
                        return
                    }
                    val intent = Intent(service, MainActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("ls", true)
                    intent.putExtra("screen_on", isScreenOn)
                    // The fixed request code and FLAG_UPDATE_CURRENT make later launches reuse one
                    // pending intent with fresh extras. From API 31 on, a pending intent must
                    // declare its mutability, so FLAG_MUTABLE is added there.
                    val activity = PendingIntent.getActivity(
                        service,
                        10000,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or (if (sdk >= 31) PendingIntent.FLAG_MUTABLE else 0),
                        AndroidCompat.activityOptions()
                    )
                    // A failed send, such as on a cancelled pending intent, is only logged.
                    try {
                        activity.send()
                    } catch (t: Throwable) {
                        Log.e("LockScreenHelper", "", t)
                    }
                }
            }

            R.id.cmd_player_switch_track_meta -> {}

            R.id.cmd_player_set_master_volume -> {
                val volume = masterVolumeManager
                // arg1 carries the volume as raw float bits, so 0.5f arrives as 0x3F000000 and
                // intBitsToFloat restores it. The task runs on the volume manager's own handler.
                volume.handler.post(
                    SetVolumeTask(volume, java.lang.Float.intBitsToFloat(arg1), arg2, obj as? NativePluginInfo)
                )
            }

            R.id.cmd_player_adjust_master_volume -> {
                val volume = masterVolumeManager
                // arg1 equal to 1 is passed as true and any other value as false. arg2 is passed
                // through unchanged.
                volume.handler.post(AdjustVolumeTask(volume, arg1 == 1, arg2))
            }

            R.id.cmd_player_force_volume_panel -> masterVolumeManager.showVolumePanel()

            // Nothing happens while scanning is suppressed. A directory scan reloads only when the
            // track controller asked for it. A tag scan passes true for the first and third
            // reloadList arguments when arg1 is 1 or arg2 has bit 0x20000. For example, a tag scan
            // with arg1 0 and arg2 0x20000 calls reloadList(true, !needsReload, true, name).
            R.id.msg_app_dir_scan_finished, R.id.msg_app_tag_scan_finished -> {
                val crossfade = crossfadeHelper
                if (!crossfade.scanSuppressed) {
                    val needsReload = crossfade.needsReloadOnScan
                    val isFull = arg1 == 1
                    val isStream = (arg2 and 0x20000) != 0
                    var reload = false
                    if (msg == R.id.msg_app_dir_scan_finished) {
                        if (!needsReload) return
                    } else if (msg == R.id.msg_app_tag_scan_finished && (isFull || isStream)) {
                        reload = true
                    }
                    crossfade.reloadList(reload, !needsReload, reload, AndroidCompat.idToName(crossfade.core.context, msg))
                }
            }

            R.id.cmd_player_output_meta_changed -> {
                // An output metadata change is rebroadcast on the player message bus and is also
                // handled on the player thread.
                playerMsgBus.postFrom(this, R.id.msg_player_output_meta_changed, arg1, arg2, obj)
                uiHandler.obtainMessage(msg, arg1, arg2, obj).sendToTarget()
            }

            R.id.cmd_player_gui_show_toast_for_shuffle_mode -> {}

            else ->
                if (bus === playerCmdBus || msg == R.id.msg_app_milk_scan_finished || msg == R.id.msg_app_device_shutdown || msg == R.id.msg_app_data_changed || msg == R.id.msg_app_aa_refreshed || msg == R.id.msg_app_storage_perm_granted || msg == R.id.msg_app_milk_data_changed || msg == R.id.msg_app_active_activities_change || msg == R.id.msg_app_data_rating_changed || msg == R.id.msg_app_mediabrowser_started || msg == R.id.msg_app_act_config_incremented) {
                    uiHandler.obtainMessage(msg, arg1, arg2, obj).sendToTarget()
                }
        }
    }

    /**
     * Hands a raw plugin message buffer to the pipeline, or parks it in the manager's pending list
     * while no pipeline exists. It returns the result of the queue or the list, under lock. After
     * destroy it returns false and logs the plugin id read from the buffer's first int.
     */
    override fun queueBuffer(buff: ByteBuffer): Boolean {
        synchronized(lock) {
            if (!destroyed) {
                val manager = foregroundHelper
                val pipeline = manager.pipeline
                return if (pipeline != null) pipeline.queueMessage(buff) else manager.pendingMessages.add(buff)
            }
            Log.e(
                "PlayerServiceCore",
                "queueMessage pluginID=${buff.getInt(0)} when PlayerServices destroyed"
            )
        }
        return false
    }

    /**
     * Dispatches a started intent by its action. API commands go to handleApiCommand. Search
     * requests post their query to the data command bus. Unknown actions are logged with their
     * extras. Any exception thrown while handling is logged instead of propagated.
     */
    fun processIntent(action: String?, intent: Intent?) {
        if (action == null || action.isEmpty()) {
            Log.e("PlayerServiceCore", "processIntentCommandImpl FAIL !action intent=${AUtils.intentToString(intent)}")
            return
        }

        try {
            when (action) {
                "com.lanvobex.audioplayer.API_COMMAND" -> {
                    // isFastQDisconnection is passed as false, so the beep plays only when the
                    // intent asks for it. The "pak" extra only adds a log line.
                    val command = ApiIntents.getCommand(intent)
                    if (intent!!.hasExtra("pak")) {
                        Log.i("PlayerServiceCore", "ACTION_API_COMMAND cmd=$command  intent=${AUtils.intentToString(intent)}")
                    }
                    handleApiCommand(command, intent, false, "ACTION_API_COMMAND ")
                }

                "android.media.action.MEDIA_PLAY_FROM_SEARCH" ->
                    MsgBusHelper.fromContextOrThrow(service, R.id.bus_data_cmd)
                        .postFrom(this, R.id.cmd_data_search_and_play, 0, 0, intent!!.getStringExtra("query"))

                else ->
                    Log.e("PlayerServiceCore", "API: invalid command=$intent ${AUtils.dumpBundle(intent!!.extras)}")
            }
        } catch (t: Exception) {
            Log.e("PlayerServiceCore", "failed to process command", t)
        }
    }

    /**
     * Attaches the core to a plugin only when the name is a String and the service found for it is
     * a CorePlugin. The attach runs under the plugin's monitor, and any throwable is logged.
     */
    fun attachPlugin(pluginName: Any?) {
        if (pluginName is String) {
            val plugin = pluginManager.getService(pluginName)
            if (plugin is CorePlugin) {
                try {
                    synchronized(plugin) {
                        plugin.attachCore(this)
                    }
                } catch (t: Throwable) {
                    Log.e("PlayerServiceCore", "", t)
                }
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun handleApiCommand(command: Int, intent: Intent?, isFastQDisconnection: Boolean, cause: String?) {
        val builder = logBuilder
        builder.setLength(0)
        builder.append("handlePowerampAPICommand ")

        // When an intent without "ts" is present, this gives 0, which turns off the disconnection
        // checks below. Uptime is used only when there is no intent at all.
        val timestamp = intent?.getLongExtra("ts", 0L) ?: SystemClock.uptimeMillis()
        val packageName = intent?.getStringExtra("pak")
        val source = intent?.getStringExtra("src")

        // The source part of the log is added only when a package or source extra is present; the
        // timestamp is shown only alongside them.
        if (packageName != null || source != null) {
            builder.append("from ")
            if (packageName != null) {
                builder.append(packageName).append(' ')
            }
            if (source != null) {
                builder.append(source).append(' ')
            }
            if (timestamp != 0L) {
                builder.append(" ts=").append(timestamp).append(' ')
            }
        }

        val source2 = builder.toString()
        var handled = true
        var flags = 0
        var debugInfo: String? = null

        run command@{
            when (command) {
                -1000 -> handled = false

                100 -> outputHelper.stopForeground()

                // Selects or imports a visualizer preset. A non-zero "id" selects that preset
                // directly. Otherwise "name" is used: with a "data" extra, the preset is written
                // to disk and registered before being applied; without it, an existing preset of
                // that name is applied. Nothing happens when no visualizer helper exists.
                200 -> {
                    if (intent == null) {
                        handled = false
                        return@command
                    }
                    val milk = milkHelper
                    if (milk != null) {
                        val nowPlaying = milk.nowPlaying
                        val presetId = intent.getLongExtra("id", 0L)
                        if (presetId != 0L) {
                            milk.selectPreset(-1, presetId)
                        } else {
                            var name = intent.getStringExtra("name")
                            if (name != null && name.length != 0) {
                                // Names get the extension appended, so "Aurora" becomes
                                // "Aurora.milk", while "Aurora.milk" is kept as it is.
                                if (!name.endsWith(".milk")) {
                                    name = name + ".milk"
                                }
                                val data = intent.getStringExtra("data")
                                if (data != null && data.length != 0) {
                                    var result: Int
                                    // Result codes: -1 means no data, no source or a name outside
                                    // the presets directory; -6 means the row or the file could
                                    // not be created; a positive value means the preset was
                                    // applied.
                                    if (TUtils.isEmpty(data) || nowPlaying.source == null) {
                                        result = -1
                                    } else if (!isInsideDir(PresetScanner.getPresetsDir(nowPlaying.context), name)) {
                                        Log.e("MilkRestNowPlaying", "importPresetAndToIt FAIL bad name=$name")
                                        result = -1
                                    } else {
                                        val presetsDir = PresetScanner.getPresetsDir(nowPlaying.context)
                                        // An existing row of that name is reused. Only when none
                                        // exists is a row inserted, with inserted recording that.
                                        var newPresetId = nowPlaying.findPresetId(name)
                                        var inserted = false
                                        if (newPresetId == 0L) {
                                            // The directory uri is built once and cached on
                                            // nowPlaying. Its lookup id becomes the parent of the
                                            // new row. If no directory row is found, nothing is
                                            // inserted and the result becomes -6.
                                            if (nowPlaying.dirUri == null) {
                                                val uriBuilder = Uri.Builder()
                                                uriBuilder.scheme("dir")
                                                uriBuilder.authority("")
                                                uriBuilder.path(presetsDir.toString() + "/") // as the scanner names the folder's container row
                                                nowPlaying.dirUri = uriBuilder.build().toString()
                                            }
                                            val parts = arrayOfNulls<String>(2)
                                            // splitPresetName fills the two-slot array with the
                                            // title first and the author second.
                                            SharedUtils.splitPresetName(name, parts)
                                            val presetTitle = parts[0]
                                            val presetAuthor = parts[1]
                                            try {
                                                val dirId = nowPlaying.findDirId(nowPlaying.dirUri)
                                                if (dirId != 0L) {
                                                    var statement = nowPlaying.insertStatement
                                                    // The compiled INSERT statement is cached on
                                                    // nowPlaying and rebound on each import.
                                                    if (statement == null) {
                                                        statement = nowPlaying.provider.writableDatabase
                                                            .compileStatement("INSERT INTO milk_presets (parent_id, fragment, author, name, updated_at) VALUES(?, ?, ?, ?, ?)")
                                                        nowPlaying.insertStatement = statement
                                                    }
                                                    statement.bindLong(1, dirId)
                                                    statement.bindString(2, name)
                                                    statement.bindString(3, presetAuthor)
                                                    statement.bindString(4, presetTitle)
                                                    // updated_at is stored in seconds, not milliseconds.
                                                    statement.bindLong(5, System.currentTimeMillis() / 1000L)
                                                    newPresetId = statement.executeInsert()
                                                    inserted = true
                                                }
                                            } catch (t: Throwable) {
                                                Log.e("MilkRestNowPlaying", "", t)
                                            }
                                        }
                                        if (newPresetId != 0L) {
                                            val presetFile = File(presetsDir, name)
                                            // The data goes to a sibling ".temp" file first and is
                                            // renamed over the preset only after a complete write.
                                            // A failed write therefore never leaves a half-written
                                            // preset under the real name.
                                            val tempFile = File("$presetFile.temp")
                                            var written = false
                                            try {
                                                // A write failure closes the writer, keeps any close
                                                // error as suppressed, and rethrows. The outer catch
                                                // logs it, and written stays false.
                                                FileOutputStream(tempFile).use { stream ->
                                                    val writer = OutputStreamWriter(stream, StandardCharsets.UTF_8)
                                                    try {
                                                        writer.write(data)
                                                        writer.flush()
                                                    } catch (t: Throwable) {
                                                        try {
                                                            writer.close()
                                                        } catch (t2: Throwable) {
                                                            t.addSuppressed(t2)
                                                        }
                                                        throw t
                                                    }
                                                    written = true
                                                    // Sync while the descriptor is still open
                                                    try {
                                                        stream.fd.sync()
                                                    } catch (t: Throwable) {
                                                        Log.e("MilkRestNowPlaying", "${t.message} tempFile=$tempFile", null)
                                                    }
                                                    writer.close()
                                                }
                                            } catch (t: Throwable) {
                                                Log.e("MilkRestNowPlaying", "", t)
                                            }
                                            // A completed write whose rename fails also yields -6
                                            // and leaves the temp file in place.
                                            if (written) {
                                                if (tempFile.renameTo(presetFile)) {
                                                    // The shared version counter is bumped after every
                                                    // successful rename, whether the row was new or not.
                                                    nowPlaying.version = MilkNowPlaying.versionCounter.incrementAndGet()
                                                    // An already known preset is applied by the id
                                                    // looked up again. A new row instead reloads the
                                                    // preset list pointed at the new id, keeping the
                                                    // list's "mflt" filter. Without a list uri, the
                                                    // result is simply 1.
                                                    if (!inserted) {
                                                        result = nowPlaying.applyPreset(-1, nowPlaying.findPresetId(name))
                                                    } else {
                                                        val listUri = nowPlaying.listUri
                                                        if (listUri != null) {
                                                            result = nowPlaying.reloadPresets(
                                                                true,
                                                                PresetTables.buildUri(listUri, newPresetId, listUri.getQueryParameter("mflt"))
                                                            )
                                                            nowPlaying.notifyResult(result)
                                                        } else {
                                                            result = 1
                                                        }
                                                    }
                                                } else {
                                                    Log.e(
                                                        "MilkRestNowPlaying",
                                                        "importPresetAndToIt FAIL to rename presetFile=$presetFile tempFile=$tempFile"
                                                    )
                                                    result = -6
                                                }
                                            } else {
                                                result = -6
                                            }
                                        } else {
                                            result = -6
                                        }
                                    }
                                    // Only a positive result notifies listeners; zero and negative
                                    // results are logged.
                                    if (result > 0) {
                                        milk.notifyChanged(true)
                                    } else {
                                        Log.e("PSMilkHelper", "handleSetVisPreset FAIL to import name=$name")
                                    }
                                } else if ((if (nowPlaying.source == null) -1 else nowPlaying.applyPreset(-1, nowPlaying.findPresetId(name))) > 0) {
                                    milk.notifyChanged(true)
                                } else {
                                    Log.e("PSMilkHelper", "handleSetVisPreset FAIL not found name=$name")
                                }
                            } else {
                                Log.e("PSMilkHelper", "handleSetVisPreset FAIL bad name=$name")
                            }
                        }
                    }
                }

                // Toggles play and pause. Commands timestamped before the last disconnection are
                // ignored. While playing, it pauses with reason 2; the next state is 1 when
                // "keepService" is set and 0 otherwise. While not playing, it resumes, except
                // during a call, when the command is ignored.
                1 -> {
                    val state = getPlayerState()
                    if (timestamp != 0L && timestamp < lastDisconnectTime) {
                        debugInfo = "prior disconnection"
                        handled = false
                        return@command
                    }
                    if (state == STATE_PLAYING) {
                        pausePlaying(
                            2,
                            if (intent != null && intent.getBooleanExtra("keepService", false)) 1 else 0,
                            "TOGGLE_PLAY_PAUSE $source",
                            true,
                            false
                        )
                        handleBeep(intent, 1, isFastQDisconnection)
                        debugInfo = "pausePlaying lastCD=$lastDisconnectTime"
                    } else if (!closeDialogsReceiver.isInCall()) {
                        resumePlaying(
                            false,
                            false,
                            "handlePowerampAPICommand cmd=$command cause=$cause source=$source2"
                        )
                        handleBeep(intent, 1, isFastQDisconnection)
                        debugInfo = "resumePlaying lastCD=$lastDisconnectTime"
                    } else {
                        handled = false
                    }
                }

                // Pause is ignored unless playback is running or the command predates the last
                // disconnection.
                2 -> {
                    if (getPlayerState() != STATE_PLAYING) {
                        handled = false
                        return@command
                    }
                    if (timestamp != 0L && timestamp < lastDisconnectTime) {
                        debugInfo = "prior disconnection"
                        handled = false
                        return@command
                    }
                    pausePlaying(
                        2,
                        if (intent != null && intent.getBooleanExtra("keepService", false)) 1 else 0,
                        "PAUSE  $source $cause",
                        true,
                        false
                    )
                    handleBeep(intent, 1, isFastQDisconnection)
                    debugInfo = "pausePlaying"
                }

                // Resume is ignored if it predates the last disconnection or a call is in
                // progress. A "shuffle" extra from 0 to 4 is applied first, and an out-of-range
                // value is only logged. The "ips" extra is passed as triggeredFromEvent.
                3 -> {
                    if (timestamp != 0L && timestamp < lastDisconnectTime) {
                        EventLog.log(1, "PlayerServiceCore", "RESUME", "IGNORED prior disconnection")
                        handled = false
                        return@command
                    }
                    if (closeDialogsReceiver.isInCall()) {
                        debugInfo = "in phone"
                        handled = false
                        return@command
                    }
                    val shuffle = intent?.getIntExtra("shuffle", -1) ?: -1
                    if (shuffle >= 0 && shuffle < 5) {
                        crossfadeHelper.setShuffle(shuffle)
                    } else if (shuffle != -1) {
                        Log.e("PlayerServiceCore", "RESUME invalid shuffle=$shuffle")
                    }
                    resumePlaying(
                        false,
                        intent != null && intent.getBooleanExtra("ips", false),
                        "handlePowerampAPICommand cmd=$command cause=$cause source=$source2"
                    )
                    handleBeep(intent, 1, isFastQDisconnection)
                    debugInfo = "resumePlaying"
                }

                // Navigation commands are dropped when they follow the previous one within 200 ms.
                // Their flags come from the intent and are decoded in the log below. Beep reason 2
                // marks forward moves and 3 marks backward moves.
                4 -> {
                    if (isRapidRepeat()) {
                        handled = false
                        return@command
                    }
                    flags = CommandUtils.getFlags(intent)
                    crossfadeHelper.next(flags)
                    handleBeep(intent, 2, isFastQDisconnection)
                }

                5 -> {
                    if (isRapidRepeat()) {
                        handled = false
                        return@command
                    }
                    flags = CommandUtils.getFlags(intent)
                    crossfadeHelper.previous(-1, flags, false)
                    handleBeep(intent, 3, isFastQDisconnection)
                }

                6 -> {
                    if (isRapidRepeat()) {
                        handled = false
                        return@command
                    }
                    flags = CommandUtils.getFlags(intent)
                    crossfadeHelper.nextCategory(flags)
                    handleBeep(intent, 2, isFastQDisconnection)
                }

                // Moves to the previous category only when the queue supports category navigation,
                // adding bit 4 to the flags. The beep plays even if no move happened.
                7 -> {
                    if (isRapidRepeat()) {
                        handled = false
                        return@command
                    }
                    flags = CommandUtils.getFlags(intent)
                    val tracks = crossfadeHelper
                    val queue = tracks.queue
                    if (queue != null && queue.supportsCategoryNavigation()) {
                        tracks.openQueueEntry(queue.prevCategory(), -1, 0, flags or 4, 0, "playPrevCategory")
                    }
                    handleBeep(intent, 3, isFastQDisconnection)
                }

                // With no "repeat" extra, the mode cycles 0 to 5 to 3 to 1 to 2 to 4 and back to
                // 0, and any unknown current mode goes to 0. An explicit value from 0 to 5 is set
                // directly; anything else is logged and ignored. Without a queue the command
                // returns early but still counts as handled.
                8 -> {
                    val repeat = intent?.getIntExtra("repeat", -1) ?: -1
                    if (repeat == -1) {
                        val tracks = crossfadeHelper
                        val queue = tracks.queue ?: return@command
                        // Cycles through the repeat modes
                        val nextMode = when (queue.getRepeatMode()) {
                            0 -> 5
                            1 -> 2
                            2 -> 4
                            3 -> 1
                            5 -> 3
                            else -> 0
                        }
                        tracks.setRepeat(nextMode)
                    } else if (repeat >= 0 && repeat < 6) {
                        crossfadeHelper.setRepeat(repeat)
                    } else {
                        Log.e("PlayerServiceCore", "REPEAT invalid mode=$repeat")
                        handled = false
                    }
                }

                // With no "shuffle" extra, the mode increments and wraps after 4, so 2 becomes 3
                // and 4 becomes 0. An explicit value must lie in 0 to 4.
                9 -> {
                    val shuffle = intent?.getIntExtra("shuffle", -1) ?: -1
                    if (shuffle == -1) {
                        val tracks = crossfadeHelper
                        val queue = tracks.queue ?: return@command
                        val nextMode = queue.getShuffleMode() + 1
                        tracks.setShuffle(if (nextMode > 4) 0 else nextMode)
                    } else if (shuffle >= 0 && shuffle < 5) {
                        crossfadeHelper.setShuffle(shuffle)
                    } else {
                        Log.e("PlayerServiceCore", "SHUFFLE invalid mode=$shuffle")
                        handled = false
                    }
                }

                // Commands 10 and 12 pass 1 and 0 as scheduleSeek's first argument. Commands 11
                // and 13 cancel the pending message 3 and clear lastSeekTime, so a new seek can be
                // scheduled.
                10 -> scheduleSeek(1, 0)

                11, 13 -> {
                    uiHandler.removeMessages(3)
                    lastSeekTime = 0L
                }

                12 -> scheduleSeek(0, 0)

                14 -> resetPlayback(true)

                // "rel_pos" wins over "pos", and both are in seconds. For example, rel_pos -5
                // calls seekRelative(5000, false, true). The "lock" extra keeps a relative seek
                // inside the current track instead of moving to the next or previous one. With
                // neither extra, the command is ignored.
                15 -> {
                    if (intent != null) {
                        val relative = intent.getIntExtra("rel_pos", 0)
                        if (relative != 0) {
                            val locked = intent.getBooleanExtra("lock", false)
                            seekRelative(Math.abs(relative) * 1000, relative > 0, !locked)
                            return@command
                        } else {
                            val position = intent.getIntExtra("pos", -1)
                            if (position != -1) {
                                foregroundHelper.seekTo(position * 1000, true)
                                return@command
                            }
                        }
                    }
                    handled = false
                }

                // The refresh is requested only after initialize has created playerHandler.
                16 -> if (playerHandler != null) {
                    PlayerHandler.requestRefresh(this, -1)
                }

                // Missing extras start the timer with 0 seconds and without the play-to-end
                // option.
                17 -> sleepTimer.start(
                    intent?.getIntExtra("seconds", 0) ?: 0,
                    intent != null && intent.getBooleanExtra("play_to_end", false)
                )

                18 -> crossfadeHelper.stepListForward()

                19 -> crossfadeHelper.stepListBackward()

                // Opens a uri to play. The query is dropped except for a digits-only "shf" value.
                // For example, "?shf=2&x=1" keeps "shf=2", while "shf=a" is removed entirely.
                // "pos" is in seconds, and "paused" opens in state 2 instead of 1.
                20 -> {
                    if (isRapidRepeat() || intent == null) {
                        handled = false
                        return@command
                    }
                    val data = intent.data
                    val result: Int
                    if (data == null) {
                        Log.e("PlayerServiceCore", "null uri")
                        result = 0
                    } else {
                        val position = intent.getIntExtra("pos", 0) * 1000
                        val openState = if (intent.getBooleanExtra("paused", false)) 2 else 1
                        val shuffle = data.getQueryParameter("shf")
                        val uriBuilder = data.buildUpon()
                        uriBuilder.encodedQuery(null)
                        if (shuffle != null && shuffle.length != 0 && TextUtils.isDigitsOnly(shuffle)) {
                            uriBuilder.appendQueryParameter("shf", shuffle)
                        }
                        val uri = uriBuilder.build()
                        // Whether the uri opens inside the queue is the negation of the
                        // openUriInQueue preference. A result of 0 means failure.
                        result = crossfadeHelper.openUri(uri, !Prefs.openUriInQueue.value, openState, position, 0, null, "handleOpenToPlay")
                        if (result == 0) {
                            Log.e("PlayerServiceCore", "failed to play uri=$uri")
                        }
                    }
                    // The command counts as handled only when openUri returns a non-zero result.
                    // The opened uri is logged as debug info.
                    handled = result != 0
                    val openedData = intent.data
                    if (openedData != null) {
                        debugInfo = openedData.toString()
                    }
                }

                // Cycles the rating of the current track: a high rating becomes 1, a low one
                // becomes 0, and anything else becomes 5. The change is posted to the data command
                // bus by track id.
                21 -> {
                    val tracks = crossfadeHelper
                    val track = tracks.getCurrentTrack() ?: return@command
                    var rating = 5
                    if (track.hasHighRating()) {
                        rating = 1
                    } else if (track.hasLowRating()) {
                        rating = 0
                    }
                    MsgBusHelper.fromContextOrThrow(tracks.core.context, R.id.bus_data_cmd)
                        .post(R.id.cmd_data_track_rating, rating, 0, track.id)
                }

                22 -> seekRelative(10000, true, true)

                23 -> seekRelative(10000, false, true)

                24 -> {
                    if (intent == null) {
                        handled = false
                        return@command
                    }
                    val tracks = crossfadeHelper
                    val track = tracks.getCurrentTrack() ?: return@command
                    // Ratings above 5 are clamped to 5. A missing or negative rating posts nothing
                    // but still counts as handled.
                    val rating = intent.getIntExtra("rating", -1)
                    if (rating >= 0) {
                        MsgBusHelper.fromContextOrThrow(tracks.core.context, R.id.bus_data_cmd)
                            .post(R.id.cmd_data_track_rating, Math.min(rating, 5), 0, track.id)
                    }
                }

                // Loads a DSP preset by id. Pending message 5 is replaced by one delayed 250 ms,
                // so quick successive changes leave only one message queued.
                50 -> {
                    if (intent == null) {
                        handled = false
                        return@command
                    }
                    val presetId = intent.getLongExtra("id", 0L)
                    val dsp = foregroundHelper.getDsp()
                    if (dsp != null && presetId != 0L) {
                        dsp.loadPreset(presetId)
                        val handler = playerHandler
                        if (handler != null) {
                            handler.removeMessages(5)
                            handler.sendMessageDelayed(handler.obtainMessage(5), 250)
                        }
                    } else {
                        handled = false
                    }
                }

                // Applies a preset given as a string. It is ignored when the value is empty or no
                // DSP exists.
                51 -> {
                    val value = intent?.getStringExtra("value")
                    if (value != null && value.length != 0) {
                        val dsp = foregroundHelper.getDsp()
                        if (dsp != null) {
                            PresetLoader.apply(dsp.presetState, false, 0L, 255, value, 0L, false)
                            val handler = playerHandler
                            if (handler != null) {
                                handler.removeMessages(5)
                                handler.sendMessageDelayed(handler.obtainMessage(5), 250)
                            }
                            return@command
                        }
                    }
                    handled = false
                }

                // Sets one equalizer band by name, or the preamp when the name is "preamp". NaN is
                // the default, so a missing "value" is rejected. The band search and apply run
                // under the DSP's lock, and an unknown band is only logged.
                52 -> {
                    if (intent == null) {
                        handled = false
                        return@command
                    }
                    val dsp = foregroundHelper.getDsp()
                    val name = intent.getStringExtra("name")
                    val value = intent.getFloatExtra("value", Float.NaN)
                    if (name != null && name.length != 0 && !value.isNaN() && dsp != null) {
                        if (name != "preamp") {
                            synchronized(dsp.lock) {
                                val bands = dsp.eqBands.bands
                                var index = -1
                                for (i in bands.indices) {
                                    if (name == bands[i].name) {
                                        index = i
                                        break
                                    }
                                }
                                if (index != -1) {
                                    // The DSP applies the change only when setBandGain reports
                                    // that the gain was accepted.
                                    if (dsp.setBandGain(index, value)) {
                                        dsp.apply(false, false)
                                    }
                                } else {
                                    Log.e("PaDSPIController", "bad band name=$name")
                                }
                            }
                        } else {
                            dsp.setPreamp(value)
                        }
                        val handler = playerHandler
                        if (handler != null) {
                            handler.removeMessages(5)
                            // Band changes wait 500 ms before message 5, longer than the 250 ms
                            // used for preset loads.
                            handler.sendMessageDelayed(handler.obtainMessage(5), 500)
                        }
                    } else {
                        handled = false
                    }
                }

                53 -> {
                    val dsp = foregroundHelper.getDsp()
                    if (dsp == null || intent == null) {
                        handled = false
                        return@command
                    }
                    var changed = false
                    // Each present extra is applied on its own, so sending both "equ" and "tone"
                    // applies the DSP twice.
                    if (intent.hasExtra("equ")) {
                        dsp.setEqEnabled(intent.getBooleanExtra("equ", true))
                        dsp.apply(false, false)
                        changed = true
                    }
                    if (intent.hasExtra("tone")) {
                        dsp.setToneEnabled(intent.getBooleanExtra("tone", true))
                        dsp.apply(false, false)
                        changed = true
                    }
                    // The update is posted immediately, with or without a change. With neither
                    // extra present, the command logs as ignored.
                    val handler = playerHandler
                    if (handler != null) {
                        handler.removeMessages(5)
                        handler.sendMessageDelayed(handler.obtainMessage(5), 0)
                    }
                    handled = changed
                }

                else -> {
                    // Unknown commands schedule message 15 after 25 s on low-RAM devices and 35 s
                    // otherwise, and are logged. handled stays true.
                    postDelayedSeekCheck(if (DeviceInfo.isLowRam) 25000 else 35000)
                    val message = "API: bad cmd=$command"
                    debugInfo = message
                    Log.e("PlayerServiceCore", message)
                }
            }
        }

        // Flags set by the navigation commands are appended as eight hex digits and decoded. The
        // low three bits select the advance mode, and single bits name the open options. For
        // example, 0x421 logs "0x00000421 FLAG_ADVANCE_FORWARD FLAG_NOTIFICATION_UI
        // FLAG_OPEN_NO_CROSSFADE". The decoded text replaces debugInfo.
        if (flags != 0) {
            builder.append("0x")
            builder.append(flags.toHexString())
            if (flags != 0) {
                builder.append(' ')
                val advance = flags and 7
                when (advance) {
                    0 -> builder.append("FLAG_ADVANCE_NONE")
                    1 -> builder.append("FLAG_ADVANCE_FORWARD")
                    2 -> builder.append("FLAG_ADVANCE_BACKWARD")
                    3 -> builder.append("FLAG_ADVANCE_FORWARD_CAT")
                    4 -> builder.append("FLAG_ADVANCE_BACKWARD_CAT")
                    else -> {
                        builder.append("unknown advance=")
                        builder.append(advance)
                    }
                }
                builder.append(' ')
                if ((flags and 0x20) != 0) {
                    builder.append("FLAG_NOTIFICATION_UI").append(' ')
                }
                if ((flags and 0x100) != 0) {
                    builder.append("FLAG_OPEN_REVERSE").append(' ')
                }
                if ((flags and 0x400) != 0) {
                    builder.append("FLAG_OPEN_NO_CROSSFADE").append(' ')
                }
                if ((flags and 0x800) != 0) {
                    builder.append("FLAG_OPEN_FORCE_GAPLESS").append(' ')
                }
                if ((flags and 0x1000) != 0) {
                    builder.append("FLAG_OPEN_AUTO_ADVANCED").append(' ')
                }
                if ((flags and 0x2000) != 0) {
                    builder.append("FLAG_OPEN_NO_TOAST").append(' ')
                }
            }
            if ((0x20000000 and flags) != 0) {
                builder.append("FLAG_CMD_BEEP").append(' ')
            }
            if ((0x10000 and flags) != 0) {
                builder.append("FLAG_OPEN_IS_CUE").append(' ')
            }
            if ((0x20000 and flags) != 0) {
                builder.append("FLAG_OPEN_IS_STREAM").append(' ')
            }
            debugInfo = builder.toString()
        }

        // Because the decoded flags are already in the buffer, debugInfo is appended only when no
        // flags were set.
        if (debugInfo != null && flags == 0) {
            builder.append(debugInfo).append(' ')
        }
        builder.append(cause).append(' ')

        if (!handled) {
            builder.append("IGNORED")
        }

        // The line is logged under the command's name, with the built text and "IGNORED" when the
        // command was rejected.
        EventLog.log(0, "PlayerServiceCore", Commands.cmdToString(command), builder.toString())
    }

    /**
     * Publishes whether any activity is active to the visualizer plugin. The plugin message (msgId
     * 2, with 1 or 0 in the fourth argument) is sent only when that value differs from the
     * plugin's stored flag. The check and the send run under the plugin's monitor.
     */
    fun updateMilkActive() {
        val milk = pluginManager.getService("com.lanvobex.audioplayer/plugin.milk") as MilkPluginService?
        milk?.let { plugin ->
            val isMilkActive = appStateBus.getIntState(R.id.state_app_active_activities) > 0
            synchronized(plugin) {
                if (isMilkActive != plugin.active) {
                    plugin.active = isMilkActive
                    sendPluginMessage(plugin.id, 2, 0, if (isMilkActive) 1 else 0, 0, 0, 0)
                }
            }
        }
    }

    /**
     * Clears any pending seek and the fallback state. It cancels a volume ramp, drops a pending
     * resume, and stops playback if a pipeline is ready. resetVolatile also stops the foreground
     * state.
     */
    fun resetPlayback(resetVolatile: Boolean) {
        uiHandler.removeMessages(3)
        lastSeekTime = 0L
        lastState = 0

        audioRouteHelper.cancelRamp()

        val crossfade = crossfadeHelper
        crossfade.pendingResume = false
        val manager = crossfade.pipelineManager
        if ((if (manager.isPipelineReady) manager.pipeline else null) != null) {
            crossfade.stopPlayback(true)
        }

        if (resetVolatile) {
            outputHelper.stopForeground()
        }
    }

    /**
     * Returns true when this call comes within 200 ms of the previous one, and always records the
     * current time. A burst therefore keeps being rejected: calls at t, t+150 and t+300 give
     * false, true, true.
     */
    fun isRapidRepeat(): Boolean {
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - lastCommandTime

        if (lastCommandTime != 0L && diff < 200L) {
            lastCommandTime = currentTime
            return true
        }

        lastCommandTime = currentTime
        return false
    }

    /**
     * Beep reasons at the call sites: 1 for play and pause, 2 for forward moves, 3 for backward
     * moves. The beep plays when isExternalCommand is true or the intent's "beep" extra is set.
     */
    fun handleBeep(intent: Intent?, doneReason: Int, isExternalCommand: Boolean) {
        if (isExternalCommand || intent?.getBooleanExtra("beep", false) == true) {
            PSMediaButtonReceiver.playBeep(context, doneReason)
        }
    }

    /**
     * Uses 1800000 ms (30 minutes) when playback was paused by a call or by focus loss and the
     * matching keep-alive preference is on; otherwise 5000 ms. pausePlaying clears both paused-by
     * flags unless the pause came from an event, so a manual pause gets the short delay.
     */
    fun scheduleIdleCheck() {
        val delay = when {
            closeDialogsReceiver.pausedByCall && Prefs.keepAliveAfterCall.value -> 1800000
            closeDialogsReceiver.pausedByFocusLoss && Prefs.keepAliveAfterFocusLoss.value -> 1800000
            else -> 5000
        }
        postDelayedSeekCheck(delay)
    }

    /**
     * Replaces any pending message 15 on tempCache with one due after the delay. Nothing is posted
     * while delayedSeekDisabled is set or the output helper is keeping the service alive.
     */
    fun postDelayedSeekCheck(delay: Int) {
        synchronized(lock) {
            if (delayedSeekDisabled) return
        }
        if (outputHelper.isKeepingAlive()) return
        tempCache.removeMessages(15)
        tempCache.sendEmptyMessageDelayed(15, delay.toLong())
    }

    /**
     * Second construction phase; it does nothing after a failed constructor or after destroy. It
     * opens shared resources, creates the PlayerHandler, the queue and the scan thread, takes the
     * wake locks, and registers the receivers. It starts the monitors and the media session setup.
     * Releasing uiHandler's deferred start comes last.
     */
    fun initialize() {
        if (destroyed) return

        val sdk = Build.VERSION.SDK_INT
        appHandler = if (sdk < 31) SystemDialogsReceiver(1) else null

        val threadContext = trackManager.core.context
        // The descriptor is process-wide and opened at most once, under fdLock, in the cache
        // directory. A failed open (fd <= 0) is only logged, so the next initialize tries again.
        synchronized(PipelineThread.fdLock) {
            if (PipelineThread.crashTransFd <= 0) {
                val fileName = threadContext.cacheDir.toString() + File.separator + "PSPipelineThread.trans"
                val fd = NativeUtils.native_open_fd_str(
                    fileName,
                    524354,
                    OsConstants.S_IWUSR or OsConstants.S_IRUSR,
                    false
                )
                if (fd <= 0) {
                    Log.e("PSPipelineThread", "FAIL ensureCrashTransFD crashTransFileName=$fileName")
                } else {
                    PipelineThread.crashTransFd = fd
                }
            }
        }

        // From API 29 on, other apps may capture this app's audio output.
        if (sdk >= 29) {
            audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL)
        }

        val application = AUtils.getApplicationOfClass(context, Application::class.java) as Application
        Sync.ensureInit()

        // The output helper needs this handler's looper and the art provider before its init runs.
        val handler = PlayerHandler(this, artProvider, appStateBus).also {
            playerHandler = it
        }

        val outputHelp = outputHelper
        val artProv = artProvider
        val looper = handler.looper
        outputHelp.artProvider = artProv
        outputHelp.looper = looper
        outputHelp.init()

        // The scan thread lives until destroy, which quits it and joins it for up to one second.
        val scanThread = HandlerThread("scan decode", 0).apply { start() }
        scanDecodeApi = WaveScanner(application, scanThread.looper, playerMsgBus)

        val crossfade = crossfadeHelper
        val core = crossfade.core
        val res = core.context.resources

        crossfade.textFormatter = TrackTextFormatter(res)

        val restProvider = application.getSystemService("__RestProvider") as RestProvider

        // The queue starts from the track last published in player state, unless that track is
        // empty or the state holds something that is not a TrackInfo.
        val stateTrack = core.playerStateBus.getObjectState(R.id.state_player_track)
        val gg = PlayerQueue(
            application,
            crossfade.library,
            restProvider,
            (stateTrack as? TrackInfo)?.takeIf { !it.isEmpty() },
            crossfade.msgBus,
            core.getTempCache()
        )
        gg.postCreate()
        crossfade.queue = gg
        crossfade.postModes() // the modes the restored list has, where the widgets and the API's sticky broadcast read them

        crossfade.restApi = ScanDecodeApi(application, crossfade.library, restProvider)

        // Level 1 is PARTIAL_WAKE_LOCK. Neither lock is reference-counted, so a single release
        // drops it however often it was acquired. A failure creating the temporary lock is logged
        // and leaves the playing lock in place.
        val powerManager = application.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val foreground = outputHelper
        if (powerManager != null) {
            val playingLock = powerManager.newWakeLock(1, "PSForegroundHelper:playing")
            foreground.playingWakeLock = playingLock
            playingLock?.setReferenceCounted(false)
            try {
                val tempLock = powerManager.newWakeLock(1, "PSForegroundHelper:temp")
                foreground.tempWakeLock = tempLock
                tempLock?.setReferenceCounted(false)
            } catch (t: Throwable) {
                Log.e("PSForegroundHelper", "", t)
            }
        }

        artProvider.acquire()
        milkHelper = MilkHelper(application, tempCache.looper, playerStateBus)

        // This registration is paired with the unregister call in destroy.
        closeDialogsReceiver.register()
        val btReceiver = btReceiver ?: BTReceiver().also {
            btReceiver = it
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // The A2DP codec and playing-state receiver runs at system high priority. The profile
            // proxy is requested only when a default adapter exists and is enabled, and any
            // exception is logged.
            ReceiverCompat.register(service, btReceiver, IntentFilter().apply {
                addAction("android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED")
                addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED")
                priority = IntentFilter.SYSTEM_HIGH_PRIORITY
            })

            val analyzeHelper = BtAnalyzeHelper(service)
            analyzeHelper.context?.let { context ->
                try {
                    BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }?.let { adapter ->
                        adapter.getProfileProxy(context, analyzeHelper.listener, BluetoothProfile.A2DP)
                    }
                } catch (t: Throwable) {
                    Log.e("BTAnalyzeHelper", "", t)
                }
            }
        }

        // Media mount broadcasts carry file data uris, so the filters need the "file" scheme. Both
        // receivers deliver on tempCache.
        ReceiverCompat.registerWithHandler(service, unmountReceiver, IntentFilter().apply {
            addAction("android.intent.action.MEDIA_UNMOUNTED")
            addAction("android.intent.action.MEDIA_EJECT")
            addAction("android.intent.action.UMS_CONNECTED")
            addDataScheme("file")
        }, tempCache, 2)

        ReceiverCompat.registerWithHandler(service, mountReceiver, IntentFilter().apply {
            addAction("android.intent.action.MEDIA_MOUNTED")
            addDataScheme("file")
        }, tempCache, 2)

        // The close-dialogs receiver exists only below API 31.
        appHandler?.let {
            ReceiverCompat.register(service, it, IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
        }
        ReceiverCompat.register(service, screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })

        val protector = foregroundProtector
        val protectorFilter = IntentFilter()
        protectorFilter.addAction("com.lanvobex.audioplayer.ACTION_FOREGROUND_PROTECTOR")
        // The protector receives on its own handler. A registration failure is logged and does not
        // stop initialization.
        try {
            ReceiverCompat.registerWithHandler(service, protector, protectorFilter, protector.handler, 4)
        } catch (t: Throwable) {
            Log.e("PSForegroundProtectorReceiver", "", t)
        }

        crashLogger.start()

        // This runs only when the constructor obtained a session. The metadata handler runs on the
        // PlayerHandler looper when its preference is on. The session is activated before the
        // setup task is posted.
        mediaSessionHelper.let { helper ->
            helper.mediaSession?.let { mediaSession ->
                if (Prefs.sessionMetaHandler.value) {
                    helper.metaHandler = SessionMetaHandler(helper.core, handler.looper, mediaSession)
                }
                helper.mediaSession?.setActive(true)
                helper.handler.post(
                    SessionRunnable(
                        mediaSession,
                        SessionSetupTask(helper, mediaSession),
                        helper,
                        10
                    )
                )
            }
        }

        if (Build.VERSION.SDK_INT >= 26 && Prefs.serviceMonitor.value) {
            pipelineManager.start()
        }

        foregroundHelper.start()

        // Stopping the helper service is best effort, and failures are only warned about.
        try {
            service.stopService(Intent(service, HeadsetMicroService::class.java))
        } catch (t: Throwable) {
            Log.w("HeadsetMicroService", "", t)
        }

        // A sleep timer left running in state, with seconds above 0, is restarted with its
        // play-to-end option.
        sleepTimer.let {
            val bus = it.stateBus
            val seconds = bus.getIntState(R.id.state_player_sleep_timer)
            if (seconds > 0) {
                it.start(seconds, bus.getBooleanState(R.id.state_player_sleep_timer_play_to_end))
            }
        }

        // The deferred uiHandler start is released once, only after everything above is in place.
        uiHandler.let {
            if (it.startDeferred) {
                it.startDeferred = false
                it.sendEmptyMessage(-1)
            }
        }
    }

    /**
     * Tears down what the constructor and initialize set up: it publishes state, deactivates the
     * session, unregisters receivers, and hands the final track to the handlers. Under lock, it
     * then releases wake locks and helpers, saves state, stops the scan thread, marks the core
     * destroyed, and quits the player thread last.
     */
    fun destroy() {
        val timerBus = sleepTimer.stateBus
        // A running sleep timer is announced once more with its remaining seconds.
        if (timerBus.getLongState(R.id.state_player_sleep_timer) > 0L) {
            val seconds = timerBus.getIntState(R.id.state_player_sleep_timer)
            timerBus.getStateMsgBus().post(R.id.msg_player_sleep_timer, seconds, 0, null)
        }
        pipelineManager.stop()

        val session = mediaSessionHelper
        val wrapper = session.mediaSession
        if (wrapper != null) {
            // The session stays active only when the policy allows it and the keep-active
            // preference is on. Playback is routed back to local stream type 3, which is
            // STREAM_MUSIC.
            if (!SessionPolicy.allowKeepActive || !Prefs.keepSessionActive.value) {
                wrapper.setActive(false)
            }
            val platformSession = (wrapper.impl as MediaSessionImpl).session
            platformSession?.setPlaybackToLocal(AudioAttributes.Builder().setLegacyStreamType(3).build())
            session.pendingMetadata = null
        }
        session.metaHandler?.sendEmptyMessage(1)

        // The receiver is created if missing so that there is an object to unregister.
        // Unregistering one that was never registered throws IllegalArgumentException, which is
        // caught and logged.
        val receiver = btReceiver ?: BTReceiver().also {
            btReceiver = it
        }
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                service.unregisterReceiver(receiver)
            } catch (t: Throwable) {
                Log.e("BTReceiver", t.message, null)
            }
        }
        // Each unregister call is wrapped on its own, so one failure does not skip the rest.
        try {
            service.unregisterReceiver(unmountReceiver)
        } catch (e: Exception) {
        }
        try {
            service.unregisterReceiver(mountReceiver)
        } catch (e: Exception) {
        }
        appHandler?.let {
            try {
                service.unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        try {
            service.unregisterReceiver(foregroundProtector)
        } catch (e: Exception) {
        }
        try {
            service.unregisterReceiver(screenReceiver)
        } catch (e: Exception) {
        }
        unmountReceiver = null
        mountReceiver = null

        // Message 7 carries the final track, to playerHandler and to the external API handler,
        // before playerHandler shuts down.
        playerHandler?.obtainMessage(7, crossfadeHelper.track)?.sendToTarget()
        crossfadeHelper.externalApi.obtainMessage(7, crossfadeHelper.track?.let { crossfadeHelper.apiTrack(it) }).sendToTarget()
        playerHandler?.shutdown()
        closeDialogsReceiver.unregister()

        synchronized(lock) {
            synchronized(instanceLock) {
                // The instance is cleared only if it still points here, so a newer core that
                // already took over is left in place.
                if (instance == this) {
                    instance = null
                }
            }
            val foreground = outputHelper
            if (foreground.isForegroundVolatile) {
                Log.e("PSForegroundHelper", "isForegroundVolatile")
                foreground.stopForegroundNow(true)
            }
            try {
                foreground.playingWakeLock?.release()
            } catch (t: Throwable) {
                Log.e("PSForegroundHelper", "", t)
            }
            try {
                foreground.tempWakeLock?.release()
            } catch (t: Throwable) {
                Log.e("PSForegroundHelper", "", t)
            }
            mediaSessionHelper.release(0, false)
            crossfadeHelper.saveState(0, true)
            crossfadeHelper.persist()
            val track = crossfadeHelper.track
            // The art provider gets 2 for an empty track, 1 for a real one, and 0 with id 0 when
            // there is no track.
            if (track != null) {
                artProvider.setCurrentTrack(if (track.isEmpty()) 2 else 1, track.id)
            } else {
                artProvider.setCurrentTrack(0, 0L)
            }
            artProvider.trimMemory()

            // The route flags are set after the release, so the helper ends up released, not
            // ramping and not pending.
            val route = audioRouteHelper
            route.cancelRamp()
            route.release()
            route.isRamping = false
            route.isPending = false
            route.isReleased = true

            // Both player-thread handlers are marked quit and emptied before the thread itself is
            // quit below.
            tempCache.isQuit = true
            tempCache.removeCallbacksAndMessages(null)
            uiHandler.isQuit = true
            uiHandler.removeCallbacksAndMessages(null)

            // The scan handler is cleared and sent message -1 before the thread is told to quit
            // safely. The join waits at most one second.
            scanDecodeApi?.let { api ->
                val scanHandler = api.handler
                scanHandler.removeCallbacksAndMessages(null)
                scanHandler.sendEmptyMessage(-1)
                val thread = api.thread
                thread.quitSafely()
                try {
                    thread.join(1000L)
                } catch (e: InterruptedException) {
                    Log.e("ScanDecodeAPI", "", e)
                }
            }
            crashLogger.stop()
            // destroyed is set inside the lock that queueBuffer and sendPluginMessage hold, so
            // after this point they log and return false.
            destroyed = true
            playerCmdBus.unsubscribe(this)
            appMsgBus.unsubscribe(this)
            foregroundHelper.release()
            crossfadeHelper.release()
            getTempCache().close()
            milkHelper?.release()
            val helper = mediaSessionHelper
            helper.callbackHolder?.target = null
            helper.callbackHolder = null
            playerThread.quit()
        }
    }

    /**
     * Makes this core the shared instance. The visualizer helper is attached only when the
     * instance actually changes. Locks are taken in the same order as in destroy.
     */
    fun makeCurrentInstance() {
        synchronized(lock) {
            if (instance != this) {
                milkHelper?.attach()
            }
            synchronized(instanceLock) {
                instance = this
            }
        }
    }

    /**
     * First queues plugin message 1 to the pipeline's own plugin id, then pauses with reason 5.
     * With isXclusive, the next state is 1 and processing of the pause is not allowed.
     */
    fun pauseFromSource(source: String?, isXclusive: Boolean) {
        foregroundHelper.pipeline?.let {
            it.queuePluginMessage(it.config.selfInfo.id, 1, 0, 0, 0, 0, 0)
        }
        pausePlaying(5, if (isXclusive) 1 else 0, source, !isXclusive, false)
    }

    /**
     * Pauses playback. It first clears the pending seek, the sleep timer, any pending resume and a
     * scheduled advance (message 22). The paused-by flags are cleared unless an event triggered
     * the pause. The pause is skipped while exiting or with no ready pipeline. The finally block
     * always reports onPaused, even on those early returns.
     */
    fun pausePlaying(reason: Int, nextState: Int, source: String?, allowProcessing: Boolean, triggeredFromEvent: Boolean) {
        val helper = crossfadeHelper
        val output = outputHelper
        Log.w("PlayerServiceCore", "pausePlaying source=$source", null)

        var track: TrackInfo? = null
        var requestedState = reason

        try {
            uiHandler.removeMessages(3)
            lastSeekTime = 0L
            if (sleepTimer.isRunning) sleepTimer.cancel()
            helper.pendingResume = false
            if (helper.scheduledAdvance != 0) {
                helper.scheduledAdvance = 0
                helper.handler.removeMessages(22)
            }
            with(closeDialogsReceiver) {
                if (!triggeredFromEvent) {
                    pausedByFocusLoss = false
                    pausedByCall = false
                }
            }
            if (getPlayerState() == STATE_EXITING) {
                Log.w("PlayerServiceCore", "pausePlaying STATE_EXITING")
                return
            }
            lastState = STATE_PAUSED
            val manager = foregroundHelper
            val pipeline = if (manager.isPipelineReady) manager.pipeline else null

            if (pipeline == null) {
                Log.e("PlayerServiceCore", "!mPipeline", Exception())
                return
            }

            track = helper.getCurrentTrack()
            // A stream pause that allows processing becomes state 3. For example, reason 2 on a
            // stream is sent as 3.
            if (track != null && TrackFlags.isStream(track.fileType) && allowProcessing) {
                requestedState = 3
            }

            val routeHelper = audioRouteHelper
            // A volume ramp is cancelled for state 3, or whenever one is running.
            if (requestedState == 3) {
                routeHelper.cancelRamp()
            } else if (routeHelper.isRamping) {
                routeHelper.cancelRamp()
            }

            pipeline.postStateCommand(requestedState)
            mediaSessionHelper.updatePlaybackState(STATE_PAUSED, null, false, false)
        } finally {
            output.onPaused(nextState, track)
        }
    }

    /**
     * Does nothing unless playing and a pipeline exists. When unducking, plugins are notified with
     * pipeline event 22 before the duck is lifted.
     */
    fun duckPlaying(duck: Boolean) {
        if (getPlayerState() != STATE_PLAYING) return
        val manager = foregroundHelper
        val pipeline = manager.pipeline

        if (pipeline == null) {
            Log.e("PSPipelineManager", "duckPlaying !mPipeline")
            return
        }

        if (!duck) {
            manager.core.pluginManager.notifyPipelineEvent(22, pipeline)
        }
        pipeline.setDucked(duck)
    }

    /**
     * Only one seek may be pending: a non-zero lastSeekTime blocks new ones until a cancel or
     * reset path clears it. Streams are never seeked. Message 3 carries delayMs in arg1 and the
     * position in arg2.
     */
    fun scheduleSeek(delayMs: Int, position: Int) {
        if (lastSeekTime != 0L) return
        val track = crossfadeHelper.getCurrentTrack()
        if (track != null && !TrackFlags.isStream(track.fileType)) {
            lastSeekTime = SystemClock.elapsedRealtime()
            uiHandler.removeMessages(3)
            uiHandler.obtainMessage(3, delayMs, position).sendToTarget()
        }
    }

    /**
     * Lazily creates the phone state monitor without locking, so concurrent first calls could each
     * create one.
     */
    fun getTempCache(): PhoneStateMonitor = phoneState ?: PhoneStateMonitor().also {
        phoneState = it
    }

    /**
     * Resumes the ready pipeline. It requires a ready pipeline and an active or pending load, and
     * returns false otherwise. With volume sync on, a variable-volume output and VolumeCaps
     * available, it re-applies the system volume when it drifted by more than 1 from the last
     * applied level. For example, system 10 against an expected 8 re-applies. It then sends state
     * 6 when resuming from a duck, else 1.
     */
    fun resumeCore(source: String?, fromDuck: Boolean): Boolean {
        val manager = foregroundHelper
        val pipeline = if (manager.isPipelineReady) manager.pipeline else null
        if (pipeline == null) {
            DebugLog.log("PlayerServiceCore", "!mPipeline")
            return false
        }
        val tracks = crossfadeHelper
        if (tracks.pendingLoad != null || tracks.activeLoad != null) {
            getPlayerState()
            Log.w("PlayerServiceCore", "resumeCore source=$source", null)
            val volume = masterVolumeManager
            if (!volume.status.output.hasFixedVolume && VolumeCaps.isAvailable && Prefs.volumeSyncMode.value > 0) {
                val systemLevel = volume.systemVolume.getLevel()
                val lastLevel = synchronized(volume.volumeLock) { volume.lastLevel }
                // Re-apply when the system volume drifted from the last applied one
                if (!(Math.abs((systemLevel - volume.toSystemLevel(lastLevel)).toDouble()) <= 1.0)) {
                    volume.applyLevel(volume.fromSystemLevel(systemLevel), 225, null)
                }
            }
            pipeline.postStateCommand(if (fromDuck) 6 else 1)
            closeDialogsReceiver.onPlaybackResumed()
            val outputHandler = foregroundHelper.outputWatcher.handler
            if (outputHandler.isActive()) {
                outputHandler.sendEmptyMessage(2)
            }
            milkHelper?.onResume()
            val foreground = outputHelper
            foreground.retryCount = 0
            foreground.onResumed()
            return true
        }
        return false
    }

    /**
     * Resumes playback. It returns false while the app is exiting or killed, and sets lastState to
     * playing before the other checks. When already playing and not event-triggered, it returns
     * true without acting. Otherwise, after resumeCore succeeds, it makes sure a track is loaded:
     * an active load, or a loaded pipeline with a preloaded pending track or a non-zero previous
     * state, is enough. Failing that, it drops the pending load, opens the queue's entry, or
     * restores a track. When nothing can play, it stops playback and returns false.
     */
    fun resumePlaying(force: Boolean, triggeredFromEvent: Boolean, source: String?): Boolean {
        if (AppState.isExiting) return false
        if (AppState.isKilled) return false

        val state = getPlayerState()
        val helper = crossfadeHelper
        helper.pendingResume = false
        lastState = STATE_PLAYING

        if (state == STATE_EXITING) return false
        if (triggeredFromEvent || state != STATE_PLAYING) {
            if (!resumeCore(source, force)) return false

            val manager = helper.pipelineManager
            if (manager.isStarted()) {
                val gg = helper.queue
                if (gg != null) {
                    val active = helper.activeLoad
                    val pending = helper.pendingLoad

                    if (active != null) return true
                    val pipeline = manager.pipeline
                    if (pipeline != null && pipeline.isTrackLoaded() && ((pending != null && pending.track.isPreloaded) || state != 0)) {
                        return true
                    }

                    if (pending != null) {
                        pending.release()
                        helper.pendingLoad = null
                    }

                    if (gg.hasSomething()) {
                        helper.openQueueEntry(1, 1, 0, 0, 0, "ensurePipelineLoadedResumed")
                        return true
                    }
                    if (helper.restoreTrack(true)) {
                        helper.core.resumeCore("ensurePipelineLoadedResumed", force)
                        return true
                    }
                    Log.e("PSTrackManager", "ensurePipelineLoadedResumed can't resume - nothing to play")
                }
            }
            helper.stopPlayback()
            return false
        }
        return true
    }

    /**
     * Seeks only while playing or paused. Values of 50 or less are multiplied by 5000, so 2 gives
     * 10000 ms, while larger values are in milliseconds as given. Past the end or before the
     * start, seekThere moves to the next or previous track. Otherwise a forward seek past the end
     * does nothing, and a backward one clamps to 0.
     */
    fun seekRelative(value: Int, forward: Boolean, seekThere: Boolean) {
        val state = getPlayerState()
        if (state != STATE_PLAYING && state != STATE_PAUSED) return

        val delta = if (value <= 50) value * 5000 else value
        val currentPosition = foregroundHelper.getPosition(null)

        if (forward) {
            val targetPos = currentPosition + delta
            val track = crossfadeHelper.track
            if (targetPos < (track?.getDurationMs() ?: 0)) {
                foregroundHelper.seekTo(targetPos, false)
            } else if (seekThere) {
                crossfadeHelper.next(17408)
            }
        } else {
            val targetPos = currentPosition - delta
            if (targetPos >= 0) {
                foregroundHelper.seekTo(targetPos, false)
            } else if (seekThere) {
                crossfadeHelper.previous(-1, 17664, true)
            } else {
                foregroundHelper.seekTo(0, false)
            }
        }
    }

    /**
     * The pipeline reference is read under the manager's stateLock. With no ready pipeline,
     * lastState stands in for the pipeline's state.
     */
    fun getPlayerState(): Int {
        val manager = foregroundHelper
        val pipeline = synchronized(manager.stateLock) {
            if (manager.isPipelineReady) manager.pipeline else null
        }
        if (pipeline == null) {
            return lastState
        }
        return pipeline.state
    }

    /**
     * Queues a plugin message on the pipeline, or builds a pending buffer when there is none:
     * MsgUtils.newMessage fills the header, and slots 8 to 11 hold arg2 to arg5. After destroy it
     * logs and returns false.
     */
    override fun sendPluginMessage(pluginId: Int, msgId: Int, arg1: Int, arg2: Int, arg3: Int, arg4: Int, arg5: Int): Boolean {
        synchronized(lock) {
            if (!destroyed) {
                val manager = foregroundHelper
                val pipeline = manager.pipeline
                return if (pipeline != null) {
                    pipeline.queuePluginMessage(pluginId, msgId, arg1, arg2, arg3, arg4, arg5)
                } else {
                    val message = MsgUtils.newMessage(pluginId, msgId, arg1, 4)
                    message[8] = arg2
                    message[9] = arg3
                    message[10] = arg4
                    message[11] = arg5
                    manager.pendingMessages.add(message)
                }
            }
            Log.e(
                "PlayerServiceCore",
                "queueMessage pluginID=$pluginId msgID=$msgId when PlayerServices destroyed"
            )
        }
        return false
    }

    /**
     * Runs only for the first playing state before the track controller started, and only when no
     * pipeline crash was recorded. Unless disabled by debug preference, and only on the first
     * start id, a missing crash report or one older than 900000 ms (15 minutes) triggers the
     * warning. The warning is posted after 500 ms when an activity is active; otherwise it is kept
     * in taskKillDetector.
     */
    fun detectTaskKilling(state: Int) {
        if (!crossfadeHelper.wasStarted && state == STATE_PLAYING && !trackManager.hadCrash) {
            val disabled = DebugPrefs.noKillDetector.value
            var detector: KillWarningTask? = null
            if (!disabled) {
                val application = AUtils.getApplicationOfClass(context, BaseApplication::class.java) as BaseApplication
                if (application.getStartId() == BaseApplication.getFirstStartId(application)) {
                    val reporter = application.getSystemService("ErrorReporter") as ErrorReporter?
                    if (reporter != null) {
                        val lastModified = try {
                            val dir = reporter.getFilesDirPath()
                            if (dir != null) File(dir, "registered.stacktrace").lastModified() else 0L
                        } catch (t: Throwable) {
                            Log.e("ErrorReporter", "", t)
                            0L
                        }
                        // No recent crash report, so the previous process was likely killed
                        if (lastModified == 0L || System.currentTimeMillis() - lastModified > 900000L) {
                            Log.e(
                                "PSKillerDetector",
                                "detectPossibleTaskKilling playingState=STATE_PLAYING on first load, killed previously?"
                            )
                            val bus = appStateBus
                            val handler = coreHandler
                            val task = KillWarningTask(bus, handler)
                            if (bus.getIntState(R.id.state_app_active_activities) > 0) {
                                handler.postDelayed(task, 500L)
                            } else {
                                detector = task
                            }
                        }
                    }
                }
            }
            taskKillDetector = detector
        }
    }

    /**
     * Relabels equalizer bands when the default locale object changes; the test compares by
     * reference. Only auto-labelled bands without a custom name are relabelled, and nothing
     * happens for a fixed band set. The work runs under the DSP's lock.
     */
    fun updateBandsLocale() {
        val dsp = foregroundHelper.getDsp()
        if (dsp != null) {
            synchronized(dsp.lock) {
                val locale = Locale.getDefault()
                if (dsp.locale !== locale) {
                    dsp.locale = locale
                    val eq = dsp.eqBands
                    if (!eq.isFixed()) {
                        val formatter = Formatter(Locale.getDefault())
                        for (band in eq.bands) {
                            if (!band.hasCustomName && band.isAutoLabel) {
                                band.name = FreqFormatter.format(band.getFrequency(), formatter)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adopts a newly created pipeline under the manager's stateLock and clears the reloading flag.
     * When output info is found, it applies the fade preferences and announces the start. It then
     * reloads the active load, else the pending one, else restores a track, playing if lastState
     * was playing and paused otherwise. A queued pipeline reload is replayed as a command with
     * flags 1, 4096 and 8192; for example, noCrossfade plus gapless gives 12288.
     */
    fun onPipelineCreated(pipeline: Pipeline2) {
        makeCurrentInstance()
        val manager = foregroundHelper
        synchronized(manager.stateLock) {
            manager.attachPipeline(pipeline)
            manager.pipeline = pipeline
            manager.isPipelineReady = true
        }
        manager.isReloading = false
        val outputInfo = manager.getOutputInfo(pipeline.getOutputId())
        if (outputInfo != null) {
            manager.markStarting(false)
            val fadeIn = Prefs.fadeIn.value
            val fadeOut = Prefs.fadeOut.value
            val seekFadeIn = Prefs.seekFadeIn.value
            val seekFadeOut = Prefs.seekFadeOut.value
            manager.pipeline?.setFades(fadeIn, fadeOut, seekFadeIn, seekFadeOut)
            manager.core.playerMsgBus.post(R.id.msg_pipeline_started, 0, 0, outputInfo)
        }
        updateMilkActive()

        val tracks = crossfadeHelper
        val playing = lastState == STATE_PLAYING
        val active = tracks.activeLoad
        if (active != null) {
            tracks.loadTrack(active.track, if (playing) 1 else 2, active.position, 0, 0, true, "handleOnPipelineCreated")
        } else {
            val pending = tracks.pendingLoad
            if (pending != null) {
                tracks.loadTrack(pending.track, if (playing) 1 else 2, pending.position, 0, 0, true, "handleOnPipelineCreated")
            } else {
                tracks.restoreTrack(playing)
            }
        }

        val reloadManager = foregroundHelper
        val reload = reloadManager.pendingReload
        if (reload != null) {
            reloadManager.pendingReload = null
            val cmdBus = reloadManager.core.playerCmdBus
            val reloadFlags = (if (reload.forceRestart) 1 else 0) or
                    (if (reload.noCrossfade) 4096 else 0) or
                    (if (reload.gapless) 8192 else 0)
            val reloadSource = reload.source
            cmdBus.post(R.id.cmd_player_reload_pipeline, reloadFlags, 0, reloadSource ?: reload.fallbackSource)
        }
    }

    /**
     * A start delay in milliseconds, used only below API 26. It is 50 before the track controller
     * has started and 450 while an activity is active. API 26 and later always get 0.
     */
    fun getForegroundDelay(): Int {
        if (Build.VERSION.SDK_INT < 26) {
            if (!crossfadeHelper.wasStarted) {
                return 50
            }
            if (appStateBus.getIntState(R.id.state_app_active_activities) > 0) {
                return 450
            }
        }
        return 0
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. With dir
     * /p, "a.milk" gives /p/a.milk and passes, while "../a.milk" fails. A name resolving to the
     * directory itself fails because the separator suffix is required. Errors count as outside.
     */
    private fun isInsideDir(dir: File, name: String): Boolean {
        return try {
            val base = dir.canonicalFile
            val target = File(dir, name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        /**
         * makeCurrentInstance sets this and destroy clears it; both do so under instanceLock.
         */
        @JvmField
        var instance: PlayerServiceCore? = null

        @JvmField
        val instanceLock = CommandUtils(12)

        /**
         * These state codes are compared with the pipeline's state and stored in lastState.
         */
        private const val STATE_PLAYING = 1
        private const val STATE_PAUSED = 2
        private const val STATE_EXITING = 3
    }
}
