package lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler

/** Registers the player's broadcast receivers in the form each Android version takes. */
object ReceiverCompat {

    /**
     * Registers a receiver of system broadcasts on the main thread. From API 33 a receiver
     * registered at run time says whether it is exported; system broadcasts need it exported.
     */
    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter) {
        if (receiver == null) return
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * Registers [receiver] so that it runs on [handler]'s thread. [flags] are Context's receiver
     * flags: 2 (RECEIVER_EXPORTED) for the system's mount broadcasts, 4 (RECEIVER_NOT_EXPORTED)
     * for the app's own action.
     */
    @JvmStatic
    fun registerWithHandler(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, handler: Handler?, flags: Int) {
        if (receiver == null) return
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(receiver, filter, null, handler, flags)
        } else {
            context.registerReceiver(receiver, filter, null, handler)
        }
    }
}
