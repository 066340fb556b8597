package lib

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.StateBus

/** Tells the visible screens that the system likely killed the player while it played. */
class KillWarningTask(@JvmField val bus: StateBus, @JvmField val handler: MainThreadHandler) : Runnable {
    override fun run() {
        bus.getStateMsgBus().post(R.id.msg_app_dialog_error, 0, 0, arrayOf("", "PSKillerDetector"))
    }
}
