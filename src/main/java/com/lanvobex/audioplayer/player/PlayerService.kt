package com.lanvobex.audioplayer.player

import com.lanvobex.audioplayer.preference.TypedPrefs
import common.ActivityUtils
import common.AggregatingSharedPreferences
import common.AppPrefKeys
import common.AppState
import common.BinderStub
import common.MediaSessionHolder
import common.MediaSessionRelease
import common.PlayerFlags

import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.session.MediaSession
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.lanvobex.audioplayer.R

import lib.DspChange
import lib.MediaSessionImpl

import unnamed.AlbumArtResolver
import unnamed.AudioRouter
import unnamed.RestLibrary
import unnamed.TrackEntry

class PlayerService : Service() {

  var serviceCore: PlayerServiceCore? = null

  /** The core's platform media session; null without a core or a session. */
  fun getMediaSession(): MediaSession? = (serviceCore?.mediaSessionHelper?.mediaSession?.impl as? MediaSessionImpl)?.session

  /** The core's playing state: 1 playing, 2 paused, 0 without a core. */
  fun getPlayState(): Int = serviceCore?.getPlayerState() ?: 0

  /** The now-playing manager's entry of the current track (its art request serial is the notification's). */
  fun getCurrentTrackHolder(): TrackEntry? = serviceCore?.crossfadeHelper?.queue?.manager?.getTrack()

  /** The position in ms of the playing track, and the pipeline's equalizer, as the public API sends them. */
  fun getCurrentPosition(): Int = serviceCore?.foregroundHelper?.getPosition(null) ?: 0

  fun getPipelineEq(): unnamed.EqualizerState? = serviceCore?.foregroundHelper?.eq

  /** What the public API and the session show for a tag that a track lacks. */
  @JvmField var unknownTitle: String? = null
  @JvmField var unknownArtist: String? = null
  @JvmField var unknownAlbum: String? = null
  @JvmField var powerManager: android.os.PowerManager? = null

  /** The core's current track, its art looked for once; null without a core. */
  fun getCurrentTrack(): lib.TrackInfo? = serviceCore?.crossfadeHelper?.getCurrentTrack()?.also { loadArt(it) }

  private val artResolver by lazy { AlbumArtResolver(this, RestLibrary.get(this), AlbumArtResolver.SkipCheck.NO_OP) }

  /**
   * The cover the resolver finds in the track's folder ("<album>.jpg", else folder/cover images), decoded; without
   * one, the library file's art as the art loader's request resolves it (its embedded picture).
   */
  @Synchronized private fun loadArt(t: lib.TrackInfo) {
    if (t.albumArtResolved) return
    t.albumArtResolved = true
    val cover = artResolver.findCoverFile(t.path, t.album)
    if (cover == null) {
      val request = AlbumArtResolver.ResolveRequest(null)
      val scale = unnamed.BitmapUtils.ScaleContext().also { unnamed.BitmapLoader.get(this).configureOptions(it, true) }
      if (artResolver.resolve(1, t.id, request, scale) == 1) t.bitmapAlbumArt = request.outBitmap
      t.albumArtSource = request.outBitmapPath
      return
    }
    val opts = BitmapFactory.Options()
    t.bitmapAlbumArt = cover.inputStream().use { BitmapFactory.decodeStream(it, null, opts) } ?: return
    t.albumArtSource = cover.path
    t.albumArtPath = cover.path
    t.albumArtOrigW = opts.outWidth
    t.albumArtOrigH = opts.outHeight
  }

  /** The list the current track plays in, with its repeat and shuffle modes; null without one. */
  fun getPlaybackPosition(): lib.PlayerQueue? = serviceCore?.crossfadeHelper?.queue

  /** The main thread's handler, for the helpers that post there (the audio router). */
  @JvmField val mainHandler = Handler(Looper.getMainLooper())

  /** The audio router while one follows the output routes. */
  @JvmField var router: AudioRouter? = null

  /**
   * The output route changed from [oldType]: it is posted, and the DSP settings bound to the new
   * output apply. Leaving headphones, Bluetooth or USB for the speaker (route 1) is a
   * disconnection: playback pauses, and API commands stamped before it are dropped. Coming back to
   * headphones or Bluetooth resumes it with the "resume on headset" / "resume on Bluetooth" setting.
   */
  fun notifyRouteChanged(oldType: Int) {
    val core = serviceCore ?: return
    val type = core.crashLogger.outputType
    core.playerMsgBus.post(R.id.msg_player_output_info_changed, type, oldType, null)
    core.tempCache.post {
      if (type == 1 && oldType != 1) {
        core.lastDisconnectTime = SystemClock.uptimeMillis()
        if (core.getPlayerState() == 1) {
          core.pausePlaying(2, 0, "output disconnected", true, true)
          core.closeDialogsReceiver.pausedByDisconnect = true
        }
      } else if (oldType == 1 && core.closeDialogsReceiver.pausedByDisconnect
          && (type == 0 && TypedPrefs.resume_on_headset || type == 2 && TypedPrefs.resume_on_bt)) {
        core.resumePlaying(false, true, "output reconnected")
      }
      core.onDataChanged(0, DspChange())
    }
  }

  override fun onCreate() {
    super.onCreate()
    unknownTitle = getString(R.string.unknown_title)
    unknownArtist = getString(R.string.unknown_artist)
    unknownAlbum = getString(R.string.unknown_album)
    powerManager = getSystemService(POWER_SERVICE) as android.os.PowerManager?

    // On this failure serviceCore stays null, and every callback below returns early.
    try {
      serviceCore = PlayerServiceCore(this)
    } catch (e: IllegalStateException) {
      Log.e("PlayerService", "FAILED", e)
    }
  }

  override fun onBind(intent: Intent?): IBinder? {
    val core = serviceCore ?: return null
    synchronized(core.lock) {
      core.serviceBound = true
    }
    core.tempCache.sendEmptyMessage(17)
    // One binder is created and reused across binds. Its core is detached in onDestroy.
    var b = core.binder
    if (b == null) {
      b = BinderStub()
      b.core = core
      core.binder = b
    }
    return b
  }

  override fun onUnbind(intent: Intent?): Boolean {
    val core = serviceCore ?: return false
    synchronized(core.lock) {
      core.serviceBound = false
    }
    core.tempCache.sendEmptyMessage(16)
    // Returning true makes Android call onRebind for later binds.
    return true
  }

  override fun onRebind(intent: Intent?) {
    val core = serviceCore ?: return
    synchronized(core.lock) {
      core.serviceBound = true
    }
    core.tempCache.sendEmptyMessage(17)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val core = serviceCore ?: return Service.START_STICKY
    val appState = synchronized(AppState.lock) { AppState.state }
    // The intent is not forwarded in this state. On API 26 and later, message 2 is still posted,
    // with no delay.
    if (appState == -1 || core.tempCache == null) {
      val h = core.uiHandler
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && h != null) {
        h.sendEmptyMessageDelayed(2, 0)
      }
      return Service.START_STICKY_COMPATIBILITY
    }

    val startedForInnerPositionUpdateOnly: Boolean
    if (intent != null) {
      if (intent.action != null) {
        // Intents without an action are not forwarded, but their extra is still read.
        core.tempCache.obtainMessage(1, intent).sendToTarget()
      }
      startedForInnerPositionUpdateOnly = intent.getBooleanExtra("start_for_ui_or_inner_apis", false)
    } else {
      startedForInnerPositionUpdateOnly = false
    }

    val f = core.crossfadeHelper
    val h = core.uiHandler
    // Message 2 is cancelled if the service is already started or was started for UI or inner
    // APIs. Otherwise, on API 26 and later, it is scheduled after 500 ms.
    if (startedForInnerPositionUpdateOnly || f.wasStarted) {
      h?.removeMessages(2)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && h != null) {
      h.sendEmptyMessageDelayed(2, 500L)
    }

    return Service.START_STICKY
  }

  override fun onDestroy() {
    // The core is cleared after teardown, so callbacks arriving later see null.
    onDestroy(serviceCore)
    serviceCore = null

    super.onDestroy()
  }

  private fun onDestroy(_core: PlayerServiceCore?) {
    val core = _core ?: return
    // Teardown is skipped when the app is inactive or the core was already released.
    if (!AppState.isActive() || core.destroyed) return

    core.playerMsgBus.postFrom(core, R.id.msg_player_service_stopped, 0, 0, null)

    core.playerCmdBus.unsubscribe(core)
    core.appMsgBus.unsubscribe(core)
    core.mediaSessionHelper.callbackHolder?.target = null

    val handler = core.tempCache
    handler.removeMessages(26)
    handler.sendEmptyMessage(14)
    handler.sendEmptyMessage(14)
    handler.sendEmptyMessage(14)

    val workerThread = core.playerThread
    if (workerThread != null) {
      try {
        // The wait is bounded to 3500 ms. An interrupt is logged and teardown continues.
        workerThread.join(3500L)
      } catch (e: InterruptedException) {
        Log.e("PlayerServiceCore", "", e)
      }
    }

    val components = core
    // Asynchronous session release is used only on API 33 and later with the flag set. Otherwise
    // the handle is closed and cleared at once.
    val useMediaSession = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PlayerFlags.asyncSessionRelease
    // This throws if the media session state was never set.
    val handle = components.playerStateBus.getObjectState(R.id.state_player_media_session)!! as MediaSessionHolder
    if (useMediaSession) {
      handle.handle?.releaseWith(MediaSessionRelease(handle), null)
    } else {
      handle.handle?.close()
      handle.handle = null
    }

    val pluginManager = core.pluginManager
    // The cache stays locked while iterating and clearing. Each service is released under its own
    // monitor.
    synchronized(pluginManager.serviceCache) {
      for (srv in pluginManager.serviceCache.pluginIterator()) {
        if (srv != null) {
          synchronized(srv) {
            srv.onStop()
          }
        }
      }

      pluginManager.serviceCache.clear()
    }

    core.mediaSessionHelper.close()

    // region Start "headset micro" if enabled
    if (AppPrefKeys.headsetMicPref.enabled || AppPrefKeys.headsetMicPrefAlt.enabled) {
      with (core.context) {
        val i = Intent(this, HeadsetMicroService::class.java)
        try {
          // A failure to start this service is only logged and does not stop teardown.
          startService(i)
        } catch (e: Throwable) {
          Log.w("HeadsetMicroService", e.message ?: "")
        }
      }
    }
    // endregion Start "headset micro" if enabled

    core.binder?.core = null

    ActivityUtils.applyFlag(core.context, false)

    // Flush preferences
    (core.context.getSystemService("__prefs") as AggregatingSharedPreferences).flush()

    Log.w("PlayerServiceCore", "Poweramp Player Service leaves the scene")
  }

  /** The player's handler for the older screens' messages: 2131689639 selects the visualizer preset of the uri in obj. */
  class PlayerHandler(private val service: PlayerService) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: android.os.Message) {
      if (msg.what == 2131689639) service.serviceCore?.milkHelper?.selectPreset(-1, unnamed.MilkRestUris.parseId(msg.obj as android.net.Uri))
    }
  }

  companion object {
    /** The seek bar seeks at most once in this time while dragged (one of its 200 ms steps). */
    const val SEEK_THROTTLE_MS = 200

    /** The running service, when a core made itself current; null otherwise. */
    @JvmStatic
    fun getInstance(): PlayerService? = PlayerServiceCore.instance?.service

    /** The service's component, for the intents that start it. */
    @JvmStatic
    fun serviceComponent(context: android.content.Context) = android.content.ComponentName(context, PlayerService::class.java)
  }
}
