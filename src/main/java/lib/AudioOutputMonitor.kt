package lib

import android.app.Service
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.plugin.NativePluginManager

/**
 * Follows the audio outputs that come and go and keeps the type of the one music plays to:
 * 0 speaker, 1 wired, 2 Bluetooth, 3 USB, 4 other. A change is posted as
 * msg_player_output_info_changed and the DSP gets the settings bound to the new output.
 */
class AudioOutputMonitor(
    @JvmField val service: Service,
    @JvmField val core: PlayerServiceCore,
    @JvmField val pluginManager: NativePluginManager,
    looper: Looper,
    @JvmField val audioManager: AudioManager
) {
    @JvmField
    @Volatile
    var outputType = 0

    private val handler = Handler(looper)

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = update()

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = update()
    }

    fun start() {
        audioManager.registerAudioDeviceCallback(callback, handler)
        update()
    }

    fun stop() {
        audioManager.unregisterAudioDeviceCallback(callback)
    }

    private fun update() {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        var type = 0
        for (d in devices) {
            val t = when (d.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 1
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 2
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> 3
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> 0
                else -> 4
            }
            // The route's priority: USB, Bluetooth, wired, then the speaker
            if (rank(t) > rank(type)) type = t
        }
        if (type != outputType) {
            outputType = type
            core.playerMsgBus.post(R.id.msg_player_output_info_changed, type, 0, null)
            core.onDataChanged(0, DspChange())
        }
    }

    private fun rank(type: Int): Int = when (type) {
        3 -> 4
        2 -> 3
        1 -> 2
        0 -> 0
        else -> 1
    }
}
