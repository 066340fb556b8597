package lib

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.preference.TypedPrefs

/**
 * Phone calls and audio focus losses that pause playback. A call pauses a playing track (with
 * the "pause in call" setting) and its end resumes it (with "resume after call"). Playing asks for
 * the audio focus: another app taking it pauses the player (a short loss resumes it when the focus
 * comes back) or ducks it while that app may play over it.
 */
class InterruptionTracker(@JvmField val core: PlayerServiceCore, @JvmField val lock: Any) {

    @JvmField
    @Volatile
    var pausedByCall = false

    @JvmField
    @Volatile
    var pausedByFocusLoss = false

    /** Paused as the headphones or Bluetooth went away. */
    @JvmField
    @Volatile
    var pausedByDisconnect = false

    private val audioManager = core.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var modeListener: AudioManager.OnModeChangedListener? = null

    private var transientLoss = false

    private val focusRequest by lazy {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener({ onFocusChange(it) }, core.uiHandler)
            .build()
    }

    /** Playback started: the player takes the audio focus. */
    fun requestFocus() {
        audioManager.requestAudioFocus(focusRequest)
    }

    private fun onFocusChange(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (core.getPlayerState() == 1) {
                core.pausePlaying(2, 0, "focus loss", true, true)
                pausedByFocusLoss = true
                transientLoss = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> core.duckPlaying(true)
            AudioManager.AUDIOFOCUS_GAIN -> {
                core.duckPlaying(false)
                if (pausedByFocusLoss && transientLoss) core.resumePlaying(false, true, "focus gain")
            }
        }
    }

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
        pausedByDisconnect = false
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
