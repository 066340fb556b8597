package lib

import common.BoolOption
import common.IntOption
import common.PlayerPrefs

/** The player core's settings, stored with the player's preferences. */
object Prefs {
    private val p = PlayerPrefs.instance

    /** Fades in milliseconds: on play/pause and around seeks. */
    @JvmField val fadeIn = IntOption(p, "fade_in", 0)
    @JvmField val fadeOut = IntOption(p, "fade_out", 0)
    @JvmField val seekFadeIn = IntOption(p, "seek_fade_in", 0)
    @JvmField val seekFadeOut = IntOption(p, "seek_fade_out", 0)
    @JvmField val keepAliveAfterCall = BoolOption(p, "keep_alive_after_call", false)
    @JvmField val keepAliveAfterFocusLoss = BoolOption(p, "keep_alive_after_focus_loss", false)
    @JvmField val keepSessionActive = BoolOption(p, "keep_session_active", false)
    /** An opened uri goes to the queue instead of replacing the list. */
    @JvmField val openUriInQueue = BoolOption(p, "open_uri_in_queue", false)
    @JvmField val pauseOnScreenOff = BoolOption(p, "pause_on_screen_off", false)
    @JvmField val serviceMonitor = BoolOption(p, "service_monitor", false)
    @JvmField val sessionMetaHandler = BoolOption(p, "session_meta_handler", false)
    @JvmField val showLockScreen = BoolOption(p, "show_lock_screen", false)
    /** 0: the master volume is not synced with the system volume. */
    @JvmField val volumeSyncMode = IntOption(p, "volume_sync_mode", 0)
}
