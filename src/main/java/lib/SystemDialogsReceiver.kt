package lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus

/**
 * Notes when the system dialogs (notification shade, recents) were last closed, so that the lock
 * screen is not opened right over them (below Android 12); the screen's turning on and off goes on
 * the app bus as msg_app_screen_on (arg1 1 on).
 */
class SystemDialogsReceiver(@JvmField val type: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent.action) {
            lastCloseTime = System.currentTimeMillis()
        } else if (Intent.ACTION_SCREEN_ON == intent.action || Intent.ACTION_SCREEN_OFF == intent.action) {
            MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_app)
                .post(R.id.msg_app_screen_on, if (Intent.ACTION_SCREEN_ON == intent.action) 1 else 0, 0, null)
        }
    }

    companion object {
        @JvmField
        @Volatile
        var lastCloseTime = 0L
    }
}
