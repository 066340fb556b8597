package lib

import android.content.Context
import android.media.AudioManager
import android.os.Build

import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.preference.TypedPrefs

/**
 * Phone calls and audio focus losses that pause playback. A call pauses a playing track (with
 * the "pause in call" setting) and its end resumes it (with "resume after call").
 */
class InterruptionTracker(@JvmField val core: PlayerServiceCore, @JvmField val lock: Any) {

    @JvmField
    @Volatile
    var pausedByCall = false

    @JvmField
    @Volatile
    var pausedByFocusLoss = false

    private val audioManager = core.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var modeListener: AudioManager.OnModeChangedListener? = null

    fun isInCall(): Boolean {
        val mode = audioManager.mode
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE
    }

    fun register() {
        if (Build.VERSION.SDK_INT < 31) return
        synchronized(lock) {
            if (modeListener != null) return
            val listener = AudioManager.OnModeChangedListener { onModeChanged() }
            modeListener = listener
            audioManager.addOnModeChangedListener(core.context.mainExecutor, listener)
        }
    }

    fun unregister() {
        if (Build.VERSION.SDK_INT < 31) return
        synchronized(lock) {
            modeListener?.let { audioManager.removeOnModeChangedListener(it) }
            modeListener = null
        }
    }

    /** A resume clears both marks: playback no longer waits for the interruption to end. */
    fun onPlaybackResumed() {
        pausedByCall = false
        pausedByFocusLoss = false
    }

    private fun onModeChanged() {
        if (isInCall()) {
            if (TypedPrefs.pause_in_call && core.getPlayerState() == 1) {
                pausedByCall = true
                core.pausePlaying(2, 0, "call", true, true)
            }
        } else if (pausedByCall) {
            if (TypedPrefs.resume_after_call) {
                core.resumePlaying(false, true, "call ended")
            } else {
                pausedByCall = false
            }
        }
    }
}
