package lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Notes when the system dialogs (notification shade, recents) were last closed, so that the lock
 * screen is not opened right over them (below Android 12).
 */
class SystemDialogsReceiver(@JvmField val type: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent.action) {
            lastCloseTime = System.currentTimeMillis()
        }
    }

    companion object {
        @JvmField
        @Volatile
        var lastCloseTime = 0L
    }
}
