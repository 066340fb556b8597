package lib

import android.app.Service
import android.media.AudioManager
import android.os.Looper

import com.lanvobex.audioplayer.player.PlayerService
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.plugin.NativePluginManager

import unnamed.AudioRouter

/**
 * The core's view of the audio router: the type of the output music plays to (AudioRouter's
 * route type: speaker, wired, Bluetooth, USB ...), followed from [start] to [stop]. A route
 * change reaches the core through PlayerService.notifyRouteChanged.
 */
class AudioOutputMonitor(
    @JvmField val service: Service,
    @JvmField val core: PlayerServiceCore,
    @JvmField val pluginManager: NativePluginManager,
    @JvmField val looper: Looper,
    audioManager: AudioManager
) : AudioRouter(service as PlayerService, audioManager) {

    val outputType: Int
        get() = getRouteType()

    fun start() {
        (service as PlayerService).router = this
        register()
    }

    fun stop() {
        unregister()
        (service as PlayerService).router = null
    }
}
