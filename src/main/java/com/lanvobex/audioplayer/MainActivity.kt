/*
 * Hosts the player's main screen and ties it to a lock-screen helper, which it also exposes
 * through LockScreenHost. onCreate sets up the layout only when the launch is not an "ls" intent
 * or the helper accepts it. On a first launch with storage permission and a negative previous
 * version code, it also opens the music folders activity. The lifecycle callbacks forward bus
 * messages to the helper, let it refresh its lock on pause and resume, and on stop ask the
 * player-command bus to save state. builtForPortrait and a RetainedState passed across recreation
 * track which orientation the screen was built for.
 */
package com.lanvobex.audioplayer

import common.AppPrefKeys
import shared.LockScreenHelper
import shared.LockScreenHost
import _u5c5.PermissionUtils
import shared.PhaseRunnable
import shared.RetainedState
import shared.WindowCallbackWrapper
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.common.BaseMainActivity
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper

class MainActivity : BaseMainActivity(), LockScreenHost {

    /**
     * Returned from onRetainNonConfigurationInstance and set only by recreateForBlendedWindow, so
     * the next instance can read the requested orientation back through
     * lastNonConfigurationInstance in isBlendedPortraitWindow.
     */
    var retainedState: RetainedState? = null
    /**
     * While this is null, recreateForBlendedWindow treats the built orientation as unknown and
     * never recreates.
     */
    @JvmField var builtForPortrait: Boolean? = null
    /**
     * Limits the skip warning in recreateForBlendedWindow to one log line per activity instance.
     */
    var warnedBlendedSkip: Boolean = false
    /**
     * Holds the last value applied by setDarkMainArtworkBars; it starts as null, so the first call
     * is never skipped by the equality check.
     */
    var darkMainArtworkBars: Boolean? = null
    /**
     * Looked up and cached on first use in onStop; onDestroy replaces it with MsgBus.NONE, and
     * after that onStop no longer looks the bus up.
     */
    var playerCmdBus: MsgBus? = null
    /**
     * Makes the scheduleDelayedTask call in onAttachedToWindow run once per activity instance.
     */
    var initialScanDone = false
    private val lockScreenHelper = LockScreenHelper(this)

    /**
     * Does nothing when the application is not the player's Application class or has no scanner
     * support.
     */
    override fun initialScanIfNeeded(application: BaseApplication) {
        (application as? com.lanvobex.audioplayer.Application)?.scannerSupport?.checkScanNeeded(false)
    }

    /**
     * Reports portrait when height exceeds width, trying sources in order: the laid-out decor
     * view, then the orientation a previous instance retained, then the current window bounds on
     * Android 11 and later, then the display metrics. For example, a 1080x2400 decor returns true,
     * while a 0x0 decor falls through to the next source.
     */
    fun isBlendedPortraitWindow(): Boolean {
        val decor = window?.peekDecorView()
        if (decor != null && decor.width > 0 && decor.height > 0) return decor.height > decor.width
        ((lastNonConfigurationInstance as? RetainedState)?.portraitWindow)?.let { return it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = baseContext.getSystemService(WindowManager::class.java)!!.currentWindowMetrics.bounds
            // A zero width counts as not portrait instead of guessing.
            return b.width() > 0 && b.height() > b.width()
        }
        val dm = superResources.displayMetrics
        return dm.widthPixels > 0 && dm.heightPixels > dm.widthPixels
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AUtils.enableDrawDuringWindowsAnimating(window.decorView as ViewGroup)
        if (!initialScanDone) {
            initialScanDone = true
            // The safe call skips the task when the application is not of that class.
            AUtils.getActivityApplicationOfClass(this, com.lanvobex.audioplayer.Application::class.java)
                ?.scheduleDelayedTask(false)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBusMsg(bus: MsgBus, cmd: Int, arg1: Int, arg2: Int, payload: Any?) {
        super.onBusMsg(bus, cmd, arg1, arg2, payload)
        // The helper sees every message after the base class has handled it.
        lockScreenHelper.onBusMsg(bus, cmd, arg1, arg2, payload)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // super.onCreate may already have finished the activity, and in that case nothing else is
        // set up.
        if (!finishing) {
            // The helper needs the activity's bus before it looks at the intent.
            lockScreenHelper.msgBus = msgBus
            val activity = lockScreenHelper.activity
            // An intent carrying the "ls" extra gets the main layout only when the helper accepts
            // it; intents without the extra always get it.
            if (!activity.intent.getBooleanExtra("ls", false)
                || lockScreenHelper.shouldHandleIntent(activity.intent)
            ) {
                setContentViewSafely(R.layout.activity_main)
                // Posted on the GUI handler 100 ms after the layout is set, and only while the
                // flag is enabled.
                if (AppPrefKeys.delayedPhaseFlag.enabled) guiHandler.postDelayed(PhaseRunnable(11, this), 100)
                // firstLaunch lives in the companion object, so it is cleared once per process,
                // not once per activity. While storage permission is missing it stays true, and
                // the check repeats on the next create.
                if (firstLaunch) {
                    if (PermissionUtils.hasStoragePermission(this)) {
                        firstLaunch = false
                        // The folders activity opens only when the previous version code is below
                        // zero.
                        if (PermissionUtils.hasStoragePermission(this)
                            && (AUtils.getActivityApplicationOfClass(this, BaseApplication::class.java) as BaseApplication).getPreviousVersionCode() < 0
                        ) {
                            // Started by class name inside this package, with no compile-time
                            // reference to the dialog class.
                            startActivity(
                                Intent().setClassName(
                                    packageName,
                                    "com.lanvobex.audioplayer.dialogs.MusicFoldersActivity",
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        playerCmdBus = MsgBus.NONE
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key sends cmd_nav_more on the GUI bus and then still falls through to the
        // default key handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            MsgBusHelper.fromContextOrNoop(this, R.id.bus_gui)
                .send(this, R.id.cmd_nav_more, 0, 0, null)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        val helper = lockScreenHelper
        // An "ls" intent that the helper rejects returns before super, so the activity never
        // receives it.
        if (intent.getBooleanExtra("ls", false)) {
            if (!helper.shouldHandleIntent(intent)) return
        }
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        val helper = lockScreenHelper
        // While the helper is active, a pause with the playing state reading 1 and the keyguard
        // locked leaves the lock alone; every other pause refreshes it.
        if (helper.active) {
            val playerStateBus = helper.stateBus
            val keyguardManager = helper.keyguardManager
            if (playerStateBus != null && playerStateBus.getIntState(R.id.state_player_playing_state) == 1 && keyguardManager != null && keyguardManager.isKeyguardLocked) return
            helper.refreshLock()
        }
    }

    override fun onResume() {
        super.onResume()
        // The main screen's scene controller opens its start page (the launch intent) on main_resume, once its views are attached.
        window.decorView.post { getMsgBus(R.id.bus_main).postNow(this, R.id.main_resume, 0, 0, this) }
        val helper = lockScreenHelper
        // On resume the lock is refreshed only when there is no keyguard manager or the keyguard
        // is not locked.
        if (helper.active) {
            val keyguardManager = helper.keyguardManager
            if (keyguardManager == null || !keyguardManager.isKeyguardLocked) helper.refreshLock()
        }
    }

    /**
     * Uses the base class value when recreateForBlendedWindow has stored no state.
     */
    override fun onRetainNonConfigurationInstance(): Any? = retainedState ?: super.onRetainNonConfigurationInstance()

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onStop() {
        // The save-state command is sent before super.onStop. The first lookup uses !!, so a
        // missing bus throws here.
        var bus = playerCmdBus
        if (bus == null) {
            bus = getMsgBus(R.id.bus_player_cmd)!!
            playerCmdBus = bus
        }
        bus.send(this, R.id.cmd_player_save_state, 0, 0, null)
        super.onStop()
        val helper = lockScreenHelper
        val activity = helper.activity
        // With the window-callback flag on and the helper inactive, a WindowCallbackWrapper on the
        // window is unwrapped back to the callback it holds. Message 1 is then removed from the
        // helper's handler whether the helper is active or not.
        if (AppPrefKeys.windowCallbackFlag.enabled) {
            if (!helper.active) {
                val window = activity.window
                val callback = window.callback
                if (callback is WindowCallbackWrapper) window.callback = callback.wrapped
            }
            helper.handler.removeMessages(1)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Recreates only when the built orientation is known and differs. For example,
     * builtForPortrait true with portrait false stores RetainedState(false), recreates and returns
     * true. A null or equal value logs one warning and returns false.
     */
    fun recreateForBlendedWindow(portrait: Boolean): Boolean {
        val builtFor = builtForPortrait
        if (builtFor != null && builtFor != portrait) {
            retainedState = RetainedState(portrait)
            recreate()
            return true
        }
        if (!warnedBlendedSkip) {
            warnedBlendedSkip = true
            Log.w("MainActivity",
                "recreateForBlendedWindow SKIP theme can't follow the window portraitWindow=$portrait builtFor=$builtFor")
        }
        return false
    }

    /**
     * Returns early when the requested darkness is already applied. Dark bars clear both light
     * flags; otherwise each light flag follows its theme attribute.
     */
    fun setDarkMainArtworkBars(dark: Boolean) {
        if (darkMainArtworkBars == dark) return
        val window = window
        // Light bar appearance only when not dark and the theme asks for it.
        val sbLight = !dark && AUtils.resolveBooleanFromAttr(this, android.R.attr.windowLightStatusBar)
        val nbLight = !dark && AUtils.resolveBooleanFromAttr(this, R.attr.windowLightNavigationBar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without an insets controller nothing is applied and darkMainArtworkBars stays
            // unchanged, so a later call tries again.
            val controller = window.insetsController ?: return
            // The mask covers both light flags, so each one is set or cleared explicitly.
            controller.setSystemBarsAppearance(
                (if (sbLight) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0) or (if (nbLight) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0),
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6 to 10 edit the legacy visibility bits, and the navigation-bar flag is
            // touched only from Android 8.
            val decor = window.decorView
            var vis = decor.systemUiVisibility
            vis = if (sbLight) vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vis = if (nbLight) vis or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else vis and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
            decor.systemUiVisibility = vis
        }
        // This is recorded even below Android 6, where no bar appearance changed.
        darkMainArtworkBars = dark
    }

    override fun getLockScreenHelper(): LockScreenHelper = lockScreenHelper

    companion object {
        var firstLaunch = true
    }
}
