package lib

import android.os.Handler
import android.os.Looper

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.player.PlayerServiceCore

/** The core's handler on the main thread, for work that has to run there (UI warnings). */
class MainThreadHandler(looper: Looper, @JvmField val application: BaseApplication, @JvmField val core: PlayerServiceCore) : Handler(looper)
