/*
 * Shows a media-route button whose label, checked state and icon follow the currently selected
 * media route, and which opens a chooser or controller screen when clicked. A view that is
 * disabled at construction is marked unsupported and skips all route work. Attaching calls
 * subscribeBus, which subscribes to the media-router message bus and posts connectRunnable after
 * 500 ms. Update messages are debounced into updateRunnable, and updateRouteState then recomputes
 * state from MediaRouterHelper. The router and its route callback are kept process-wide in
 * AppState, while anyEnabled and the icon cache live in the companion and are shared by every
 * instance.
 */
package com.lanvobex.audioplayer.widget

import shared.ResourceDrawableSource
import shared.AppState
import shared.RouterConfigWrapper
import shared.DrawableLoadTask
import shared.IoExecutors
import shared.RouteSelector
import shared.PlatformFlags
import shared.RouteHost
import shared.MediaRouterHelper
import shared.DeferredAction
import shared.RouteCallback
import shared.LaunchAction
import shared.RouterConfigBuilder

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.dialogs.MediaRouteChooserActivity
import com.lanvobex.audioplayer.dialogs.MediaRouteControllerActivity
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.app.ActivityPermissionHelper
import com.lanvobex.widget.base.FastButton

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

open class MediaRouteButton : FastButton, RouteHost, MsgBusSubscriber {
    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0, 0)

    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, set, defStyleAttr, defStyleRes) {
        // Read right after the super constructor, so a view disabled by its attributes or style
        // stays inert: subscribeBus and updateRouteState both return early for it.
        unsupported = !isEnabled
        if (unsupported) return
        val cache = drawableCache
        val icRes: Int = AUtils.resolveAttrResId(context, R.attr.media_route)
        // A value of 0 means the theme attribute did not resolve, and then no icon is set here.
        if (icRes != 0) {
            val cs = cache.get(icRes)
            if (cs != null) {
                // A cache hit builds a new drawable from the cached constant state, so each button
                // gets its own instance.
                val drawable = cs.newDrawable()
                val loader = iconLoader
                loader?.cancelled = true
                iconDrawable = drawable
                setIcon(drawable, 0)
                drawable?.let { startIconAnimation(it) }
            } else {
                // On a cache miss the icon is loaded off the main thread, with a DeferredAction of
                // code 2 run on the IO executor.
                iconLoader = DrawableLoadTask(this, icRes)
                IoExecutors.executor.execute(DeferredAction(this, 2))
            }
        }
        // Passes whether any button has ever been enabled, so a new instance starts enabled once
        // another one has been.
        updateEnabledState(anyEnabled, false)
        updateTitle()
        isClickable = true
        isFocusable = true
    }

    @JvmField var attached: Boolean = false
    @JvmField var connected: Boolean = false
    @JvmField var connecting: Boolean = false
    @JvmField var routeName: String? = null

    /**
     * While true, clicks and long clicks do nothing extra and subscribeBus returns early; clearing
     * it subscribes.
     */
    @JvmField var touchBlocked = false

    /**
     * Acts only on a real change. Unblocking re-syncs clickable, focusable and long-clickable to
     * isEnabled when autoClickable is set, then subscribes. That subscribe still returns early if
     * the view is already attached or unsupported.
     */
    final override fun setTouchBlocked(blocked: Boolean) {
        if (blocked != touchBlocked) {
            touchBlocked = blocked
            if (!blocked) {
                if (autoClickable && !blocked) {
                    val enabled = isEnabled
                    isClickable = enabled
                    isFocusable = enabled
                    isLongClickable = enabled
                }
                subscribeBus()
            }
        }
    }

    @JvmField var mode: Int = 0

    final override fun getMode(): Int = mode

    final override fun setMode(mode: Int) {
        this.mode = mode
    }

    final override fun updateEnabledState(enabled: Boolean, enabledInMode: Boolean) {
        super.updateEnabledState(enabled, enabledInMode)
        // Latches the shared flag: after any call with true it stays true for every instance.
        anyEnabled = anyEnabled || enabled
    }

    /**
     * Resolves an android.resource URI to a package's Resources plus a resource id. The authority
     * names the package. One path segment must be a numeric id, and two are taken as type then
     * name; for example, segments drawable and ic give getIdentifier("ic", "drawable", authority).
     * Every failure is reported as FileNotFoundException.
     */
    fun resolveResourceDrawable(uri: Uri): ResourceDrawableSource {
        val authority = uri.authority
        if (TUtils.isEmpty(authority)) {
            throw FileNotFoundException("No authority: $uri")
        }
        val resources: Resources
        try {
            resources = context.packageManager.getResourcesForApplication(authority!!)
        } catch (e: PackageManager.NameNotFoundException) {
            throw FileNotFoundException("No package found for authority: $uri")
        }
        val path = uri.pathSegments
            ?: throw FileNotFoundException("No path: $uri")
        val id: Int
        if (path.size == 1) {
            try {
                id = Integer.parseInt(path[0])
            } catch (e: NumberFormatException) {
                throw FileNotFoundException("Single path segment is not a resource ID: $uri")
            }

        } else if (path.size == 2) {
            id = resources.getIdentifier(path[1], path[0], authority)
        } else {
            throw FileNotFoundException("More than two path segments: $uri")
        }
        // getIdentifier returns 0 when nothing matches, and a parsed segment of 0 also ends here.
        if (id == 0) {
            throw FileNotFoundException("No resource found for: $uri")
        }
        val r = ResourceDrawableSource()
        r.resources = resources
        r.id = id
        return r
    }

    @JvmField var router: MediaRouterHelper? = null

    /**
     * Lazily binds this button to the process-wide router, creating it from the application
     * context on first use. Router params are applied each time an instance first binds, with
     * media transfer turned off on API 30 and above.
     */
    fun getRouter(): MediaRouterHelper {
        val r = router
        if (r == null) {
            val context = this.context
            var instance = AppState.router
            if (instance == null) {
                instance = MediaRouterHelper.getInstance(context.applicationContext)
                AppState.router = instance
            }
            router = instance
            val config = RouterConfigBuilder()
            if (Build.VERSION.SDK_INT >= 30) {
                config.mediaTransferEnabled = false
            }
            MediaRouterHelper.setRouterParams(RouterConfigWrapper(config))
        }
        return router!!
    }

    @JvmField var routeSelector: RouteSelector = RouteSelector.EMPTY

    /**
     * Does nothing when the selector is equal. When attached and the selector has categories, the
     * single shared RouteCallback in AppState is created, or retargeted by removing it and
     * re-adding it with the new selector. When not attached, only the field is stored.
     * updateRouteState runs in both changed cases.
     */
    fun setRouteSelector(selector: RouteSelector) {
        if (routeSelector != selector) {
            if (attached) {
                routeSelector = selector
                // Categories are ensured before they are read below.
                selector.ensureCategories()
                if (!selector.categories.isEmpty()) {
                    val context = context
                    val current = routeSelector
                    val callback = AppState.callback
                    var router = AppState.router
                    if (router == null) {
                        router = MediaRouterHelper.getInstance(context.applicationContext)
                        AppState.router = router
                    }
                    if (callback != null && callback.selector != current) {
                        router.removeCallback(callback)
                        callback.selector = current
                        router.addCallback(current, callback, 4)
                    } else if (callback == null) {
                        val created = RouteCallback(context, current)
                        AppState.callback = created
                        router.addCallback(current, created, 4)
                    }
                }
            } else {
                routeSelector = selector
            }
            updateRouteState()
        }
    }

    fun subscribeBus() {
        // Makes subscription happen once per attachment; onDetachedFromWindow clears attached so
        // the next attach subscribes again.
        if (touchBlocked || attached || unsupported) return
        attached = true
        msgBus = MsgBusHelper.subscribeToBus(context, msgBus, R.id.bus_ax_mediarouter, this)
        postDelayed(connectRunnable, 500)
    }

    @JvmField var msgBus: MsgBus = MsgBus.EMPTY

    /**
     * Derives connected and connecting from the selected route. For example, a non-default route
     * that matches the selector and has connectionState 1 gives connected and connecting both
     * true, so the title shows the connecting message and the checkable state is set. Title and
     * drawable state are refreshed only when one of the flags changes.
     */
    fun updateRouteState() {
        if (unsupported) return
        val wasConnected = connected
        val wasConnecting = connecting

        getRouter()
        val mediaRouter = MediaRouterHelper.getSelectedRoute()

        val isConnected: Boolean = !mediaRouter.isDefault() && mediaRouter.matchesSelector(routeSelector)
        val isConnecting = isConnected && mediaRouter.connectionState == 1

        routeName = mediaRouter.name
        var changed = false
        if (wasConnected != isConnected) {
            connected = isConnected
            changed = true
        }
        if (wasConnecting != isConnecting) {
            connecting = isConnecting
            changed = true
        }
        if (changed) {
            updateTitle()
            refreshDrawableState()
        }
        if (attached) {
            getRouter()
            val available = MediaRouterHelper.isRouteAvailable(routeSelector, 1)
            // The button is disabled only when no matching route is available and no button has
            // ever been enabled; once anyEnabled latches, this line always enables.
            isEnabled = if (!available && !anyEnabled) false else true
        }
        iconDrawable?.current?.let { anim ->
            if (anim is AnimationDrawable) {
                // The animation starts only while attached, only when state changed or is still
                // connecting, and only if it is not already running.
                if (attached && (changed || isConnecting) && !anim.isRunning) anim.start()
            }
        }
        // A newly connected, non-connecting route shows its own icon when that icon loads; if it
        // fails to load, the current icon stays. Any other change restores the base iconDrawable.
        if (!isConnecting && isConnected && changed) {
            mediaRouter.iconUri?.let { uri ->
                loadIcon(uri)?.let { setIcon(it, 0) }
            }
        } else if (changed) {
            iconDrawable?.let { setIcon(it, 0) }
        }
    }

    /**
     * Chooses a loader by scheme. android.resource goes through resolveResourceDrawable with the
     * current theme, and content or file is read from a content-resolver stream that is closed in
     * finally. Any other scheme is treated as a file path built from the whole URI string.
     * Failures are logged and give null.
     */
    private fun loadIcon(uri: Uri): Drawable? {
        val scheme: String? = uri.scheme
        if ("android.resource" == scheme) {
            try {
                return resolveResourceDrawable(uri).run { this.resources.getDrawable(this.id, context.theme) }
            } catch (e: Exception) {
                Log.w("MediaRouteButton", "Unable to open content: $uri", e)
            }

        } else if ("content" == scheme || "file" == scheme) {
            var `is`: InputStream? = null
            try {
                `is` = context.contentResolver.openInputStream(uri)
                return Drawable.createFromStream(`is`, null)
            } catch (e: Exception) {
                Log.w("MediaRouteButton", "Unable to open content: $uri", e)
            } finally {
                if (`is` != null) {
                    try {
                        `is`.close()
                    } catch (e: IOException) {
                        Log.e("MediaRouteButton", "", e)
                    }
                }
            }
        } else {
            return Drawable.createFromPath(uri.toString())
        }
        return null
    }

    /**
     * Connecting formats the route name with the connecting message, connected shows the bare
     * route name, and otherwise the default channel name is used.
     */
    fun updateTitle() {
        val title =
            (if (connecting) AUtils.format(routeName, context.getString(R.string.cast_notification_connecting_message))
            else if (connected) routeName else context.getString(R.string.cast_notification_default_channel_name))
        setLabel(title)
    }

    /**
     * Starts the icon animation only while attached and connecting.
     */
    fun startIconAnimation(icon: Drawable) {
        if (attached) {
            icon.current?.let { anim ->
                if (anim is AnimationDrawable) {
                    if (connecting && !anim.isRunning) anim.start()
                }
            }
        }
    }

    final override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A fully transparent button returns false, so its touches go to whatever lies beneath.
        if (effectiveAlpha == 0f) return false

        return super.dispatchTouchEvent(ev)
    }

    public final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        subscribeBus()
    }

    final override fun onBusMsg(bus: MsgBus, msg: Int, arg1: Int, arg2: Int, obj: Any?) {
        if (msg == R.id.msg_ax_mediarouter_update) {
            // remove duplicates
            removeCallbacks(updateRunnable)
            // Every new message restarts the 100 ms wait, so a burst of updates leads to one
            // updateRouteState pass.
            postDelayed(updateRunnable, 100)
        }
    }

    @JvmField val connectRunnable = DeferredAction(this, 0)
    @JvmField val updateRunnable = DeferredAction(this, 1)

    /**
     * Reserves one extra slot for the route state. Connecting adds state_checkable, and otherwise
     * connected adds state_checked, so connecting takes precedence.
     */
    public final override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (connecting) {
            View.mergeDrawableStates(drawableState, MediaRouteButton.checkableState)
        } else if (connected) {
            View.mergeDrawableStates(drawableState, MediaRouteButton.checkedState)
        }
        return drawableState
    }

    /**
     * Undoes subscribeBus and stops pending work (both runnables, the icon loader and any running
     * animation) before the view leaves the window.
     */
    public final override fun onDetachedFromWindow() {
        attached = false
        MsgBusHelper.unsubscribeFromBus(msgBus, this)
        msgBus = MsgBus.EMPTY
        removeCallbacks(updateRunnable)
        removeCallbacks(connectRunnable)
        iconLoader?.cancelled = true
        iconDrawable?.current?.let { anim ->
            if (anim is AnimationDrawable) {
                anim.stop()
            }
        }
        super.onDetachedFromWindow()
    }

    public final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        iconDrawable?.let { startIconAnimation(it) }
    }

    @JvmField var unsupported: Boolean = false

    /**
     * Acts only after getRouter has bound a router, when super did not handle the click and touch
     * is not blocked. When attached, a connected matching route opens the controller, and
     * otherwise the chooser opens with the selector bundle. The launch is posted rather than
     * started inline. When not attached, the click sound plays but the result stays false.
     */
    final override fun performClick(): Boolean {
        var result = super.performClick()
        if (router != null && !result && !touchBlocked) {
            playSoundEffect(SoundEffectConstants.CLICK)

            if (attached) {
                getRouter()
                val mediaRouter = MediaRouterHelper.getSelectedRoute()
                val intent: Intent
                if (!mediaRouter.isDefault() && mediaRouter.matchesSelector(routeSelector)) {
                    intent = Intent(context, MediaRouteControllerActivity::class.java)
                    postDelayed(LaunchAction(this, intent, 1), 0)

                } else {
                    intent = Intent(context, MediaRouteChooserActivity::class.java)
                    intent.putExtra("route_selector", routeSelector.bundle)
                    postDelayed(LaunchAction(this, intent, 0), 0)
                }
                result = true
            }
        }
        return result
    }

    final override fun performLongClick(): Boolean {
        var result = super.performLongClick()
        // An unhandled long click posts an open-settings command with the output-device settings
        // arguments to the app command bus.
        if (!result && !touchBlocked) {
            val uri = Uri.parse("settings/audio_output_device_opts?uniqName=com.lanvobex.audioplayer/output.cc&device=chromecast")
            val args = ActivityPermissionHelper.buildSettingsArgs(context, uri)

            MsgBusHelper.fromContextOrThrow(context, R.id.bus_app_cmd).post(this, R.id.cmd_app_open_settings, 0, 0, args)
            if (PlatformFlags.isHapticsEnabled(context)) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            result = true
        }
        return result
    }

    final override fun setEnabled(enabled: Boolean) {
        // Enabling also latches anyEnabled for every instance, and the click flags are synced only
        // while touch is not blocked.
        super.setEnabled(enabled).also { anyEnabled = anyEnabled || enabled }
        if (autoClickable && !touchBlocked) {
            val nowEnabled = isEnabled
            isClickable = nowEnabled
            isFocusable = nowEnabled
            isLongClickable = nowEnabled
        }
    }

    /**
     * Base icon, restored whenever the route state changes to something other than a plain
     * connection.
     */
    @JvmField var iconDrawable: Drawable? = null

    @JvmField var iconLoader: DrawableLoadTask? = null

    companion object {
        // Set once any instance has been enabled
        @JvmField var anyEnabled: Boolean = false

        /**
         * One-attribute state sets merged in onCreateDrawableState.
         */
        @JvmField val checkedState = intArrayOf(android.R.attr.state_checked)
        @JvmField val checkableState = intArrayOf(android.R.attr.state_checkable)

        // Icon constant states keyed by resource id
        @JvmField val drawableCache: SparseArray<Drawable.ConstantState> = SparseArray(2)
    }
}
