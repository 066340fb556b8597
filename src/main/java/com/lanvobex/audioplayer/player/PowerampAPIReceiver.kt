/*
 * Receives broadcast commands and routes each by its action string to a handler. Data-reload and
 * lyrics actions are turned into posts on internal message buses, and scan actions are redirected
 * to scanner services. Player commands and media search go to the player service: a direct
 * startService before Android O, or, from O onward, a ServiceStarter that is handed this receiver
 * as its Runnable. onReceive stores appContext and serviceStarter, and run() reads both, starts
 * the player service, and then completes and clears the starter.
 */
package com.lanvobex.audioplayer.player

import unnamed.QueueEntity as DataEntity
import shared.Logger
import shared.PlayerStateFlags
import unnamed.RestLibrary
import shared.ServiceStarter

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.scanner.ScanDispatcherService
import com.lanvobex.milk.scanner.MilkScanService
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus

public class PowerampAPIReceiver : BroadcastReceiver(), Runnable {
    
    /**
     * Overwritten on every onReceive that gets past the context and intent check; run() reads it
     * later to start the player service, so a later broadcast replaces the context an earlier one
     * stored.
     */
    var appContext: Context? = null
    /**
     * Holds the starter created by the most recent player-command branch so that run() can call
     * complete() on it and then drop it.
     */
    var serviceStarter: ServiceStarter? = null

    final override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            Logger.logFailure("PowerampAPIReceiver", "onReceive FAIL context=$context intent=$intent")
            return
        }

        // The application context is stored before its null check, so appContext may be set to
        // null here and run() will then skip starting the service.
        val app = context.applicationContext.also { this.appContext = it }
        if (app == null) {
            Logger.logFailure("PowerampAPIReceiver", "onReceive FAIL app=$app intent=$intent")
            return
        }

        val action = intent.action
        if (action == null) {
            Logger.logFailure("PowerampAPIReceiver", "onReceive FAIL !action intent=$intent")
            return
        }

        // Dispatches on String.hashCode and then confirms with an equals check in each branch; an
        // action whose hash matches but whose text differs falls through and nothing is done.
        when (action.hashCode()) {
            725392828 -> if (action == "com.lanvobex.audioplayer.ACTION_RELOAD_DATA") {
                val pak = intent.getStringExtra("pak")
                val tabletArg = intent.getStringExtra("table")
                val applicationContext = app as? Application ?: app.applicationContext
                // Looks up a service registered under a custom name rather than an Android
                // constant; a missing registration throws AssertionError out of onReceive instead
                // of being logged.
                val restLibrary: RestLibrary = applicationContext.getSystemService("RestLibrary") as RestLibrary? ?: throw AssertionError()
                val entity = restLibrary.entityForTable(tabletArg)

                Log.w("PowerampAPIReceiver", "ACTION_RELOAD_DATA table=$tabletArg for pak=$pak entity=$entity")
                // Queue entities first get a queue-updated command on the player bus; every
                // entity, including null, then goes out as a general data-changed message.
                if (entity is DataEntity) {
                    MsgBus.MsgBusHelper.fromContextOrThrow(app, R.id.bus_player_cmd).post(R.id.cmd_player_on_queue_updated, 0, 0, true)
                }
                MsgBus.MsgBusHelper.fromContextOrThrow(app, R.id.bus_app).post(R.id.msg_app_data_changed, 0, 0, entity)
                return
            }
            -382409676 -> if (action == "com.lanvobex.audioplayer.ACTION_ASK_FOR_DATA_PERMISSION") {
                val pak2 = intent.getStringExtra("pak")
                Log.w("PowerampAPIReceiver", "ACTION_ASK_FOR_DATA_PERMISSION for pak=$pak2")
                // Null or empty package names are logged above but otherwise ignored.
                if (!pak2.isNullOrEmpty()) {
                    val audioApplication = (AUtils.getApplicationOfClass(context, BaseApplication::class.java) as BaseApplication)
                    audioApplication.hasRestFeature(pak2)
                }
                return
            }
            1300817778 -> if (action == "com.lanvobex.audioplayer.NATIVE_PLUGIN_COMMAND") {
                // Before Android O the original intent, with its action and extras, is retargeted
                // at the player service and started directly; any failure is only logged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    try {
                        intent.component = PlayerService.serviceComponent(context)
                        app.startService(intent)
                    } catch (e: Throwable) {
                        @Suppress("LOCAL_VARIABLE_NAME")
                        val TAG2 = "PowerampAPIReceiver"
                        Log.e(TAG2, "", e)
                    }
                } else {
                    try {
                        // From Android O onward the starter gets this receiver as its Runnable;
                        // run() starts the service with a bare component-only intent, so this
                        // intent's extras are not passed on through that path.
                        val serviceStarter = ServiceStarter(app, this, intent).also { this.serviceStarter = it}
                        serviceStarter.start(false)
                    } catch (e: Throwable) {
                        Log.e("PowerampAPIReceiver", "", e)
                    }
                }
                return
            }
            -162505775 -> if (action == "com.lanvobex.audioplayer.API_COMMAND") {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    try {
                        intent.component = PlayerService.serviceComponent(context)
                        app.startService(intent)
                    } catch (e: Throwable) {
                        Log.e("PowerampAPIReceiver", "", e)
                    }
                } else {
                    try {
                        val serviceStarter = ServiceStarter(app, this, intent).also { this.serviceStarter = it}
                        serviceStarter.start(false)
                    } catch (e: Throwable) {
                        Log.e("PowerampAPIReceiver", "", e)
                    }
                }
                return
            }
            1167961849 -> if (action == "com.lanvobex.audioplayer.ACTION_NOTIFICATION_DELETED") {
                // The broadcast is acted on only when fromNotification is true; otherwise it
                // returns without any effect.
                val fromNotification = intent.getBooleanExtra("fromNotification", false)
                if (fromNotification) {
                    val app = AUtils.getApplicationOfClass(context, BaseApplication::class.java)
                    // The running check reads the service instance while holding the PlayerService
                    // class lock, so it sees the instance as set or cleared under that same lock.
                    val serviceRunning = synchronized(PlayerService::class.java) { PlayerService.getInstance() != null }
                    if (serviceRunning) {
                        MsgBus.MsgBusHelper.fromContextOrNoop(app, R.id.bus_player_cmd).sendMsg(null, R.id.cmd_player_remove_notif, 0, 0, null)
                    } else {
                        // With no service running there is no one to remove the notification, so
                        // only the shared shown flag is cleared.
                        PlayerStateFlags.notificationShown = false
                    }
                    return
                }
                return
            }
            1931885620 -> if (action == "com.lanvobex.audioplayer.ACTION_SCAN_DIRS") {
                Log.w("PowerampAPIReceiver", "$action for pak=${intent.getStringExtra("pak")}")
                // The incoming intent keeps its action and extras and is redirected to the scan
                // dispatcher, which must then tell directory scans from tag scans by that action.
                intent.component = ScanDispatcherService.serviceComponent(context)
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    Log.e("PowerampAPIReceiver", "", e)
                }
                return
            }
            1932354247 -> if (action == "com.lanvobex.audioplayer.ACTION_SCAN_TAGS") {
                Log.w("PowerampAPIReceiver", "$action for pak=${intent.getStringExtra("pak")}")
                intent.component = ScanDispatcherService.serviceComponent(context)
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    Log.e("PowerampAPIReceiver", "", e)
                }
                return
            }
            1363253425 -> if (action == "com.lanvobex.milk.ACTION_SCAN") {
                Log.w("PowerampAPIReceiver", "$action for pak=${intent.getStringExtra("pak")}")
                // The component name is built once from this package and the service class, then
                // cached on MilkScanService for later scan broadcasts.
                var component = MilkScanService.componentName
                if (component == null) {
                    component = ComponentName(context.getPackageName(), MilkScanService::class.java.getName()).also {
                        MilkScanService.componentName = it
                    }
                }
                intent.component = component
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    @Suppress("LOCAL_VARIABLE_NAME")
                    val TAG3 = "PowerampAPIReceiver"
                    Log.e(TAG3, "", e)
                }
                return
            }
            -478468010 -> if (action == "com.lanvobex.audioplayer.ACTION_UPDATE_LYRICS") {
                // A missing id extra reads as 0, which the check below treats as invalid; for
                // example, an intent without "id" logs a failure and returns.
                val trackId = intent.getLongExtra("id", 0)
                // A blank package name, such as "  ", is treated the same as a missing one: it is
                // logged and becomes null.
                val pak3 = intent.getStringExtra("pak")
                    ?.takeIf { !it.isBlank() }
                    ?: run {
                        Log.e("PowerampAPIReceiver", "FAIL !pak intent=${AUtils.intentToString(intent)}")
                        null
                    }
                if (trackId == 0L || pak3 == null) {
                    Log.e("PowerampAPIReceiver", "ACTION_UPDATE_LYRICS FAIL trackId=$trackId pak=$pak3\n\tintent=${AUtils.intentToString(intent)}")
                    return
                }
                app.getSystemService("DataCmdExecutor")
                // The whole extras bundle, holding id, pak and any other keys, is passed as the
                // message payload for the data command handler.
                MsgBus.MsgBusHelper.fromContextOrNoop(app, R.id.bus_data_cmd).postMsg(null, R.id.cmd_data_update_lyrics, 0, 0, intent.extras)
                return
            }
            // Media search requests take the same two start paths by Android version as plugin and
            // API commands.
            612674716 -> if (action == "android.media.action.MEDIA_PLAY_FROM_SEARCH") {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    try {
                        intent.component = PlayerService.serviceComponent(context)
                        app.startService(intent)
                    } catch (e: Throwable) {
                        Log.e("PowerampAPIReceiver", "", e)
                    }
                } else {
                    try {
                        val serviceStarter = ServiceStarter(app, this, intent).also { this.serviceStarter = it }
                        serviceStarter.start(false)
                    } catch (e: Throwable) {
                        Log.e("PowerampAPIReceiver", "", e)
                    }
                }
                return
            }
        }
    }

    /**
     * Runs as the starter's Runnable; failures to start the service are logged as warnings and do
     * not stop the completion step below.
     */
    final override fun run() {
        val ctx = appContext
        if (ctx != null) {
            try {
                ctx.startService(Intent().setComponent(PlayerService.serviceComponent(ctx)))
            } catch (th: Throwable) {
                val message = th.message
                Log.w("PowerampAPIReceiver", message ?: "", th)
            }
        }

        // complete() is called even when appContext was null or startService threw, and the field
        // is then cleared so a later run does not complete the same starter twice.
        serviceStarter?.complete()
        serviceStarter = null
    }
    companion object {
        var component: ComponentName? = null
    }
}
