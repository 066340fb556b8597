package ru.cydatia.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Pair
import ru.cydatia.sdk.exc.CybertonicaInitializationException
import ru.cydatia.sdk.exc.InvalidConfigurationException

/**
 * Every instance uses SdkState.DEFAULT and the shared Settings, so configuration made through one
 * instance applies to all.
 */
public class Cybertonica {

    @JvmField
    public val state: SdkState = SdkState.DEFAULT

    public enum class Type {
        BATTERY,
        OS,
        TOUCH_EVENT,
        NETWORK,
        MOTION,
        CYBERTONICA_INFO,
        DEVICE,
        DISPLAY_INFO,
        BLUETOOTH,
        CYBERTONICA_INNER,
        CPU,
        DEVICE_SETTINGS,
        INSTALLED_APPS,
        SIGNALS,
    }

    /**
     * A null value is rejected before anything is stored; returns this so calls can be chained.
     */
    public fun setProperty(key: ConfigurationKey, value: String?): Cybertonica {
        if (value == null) throw InvalidConfigurationException(key.toString(), null)
        Settings.setProperty(key, value)
        return this
    }

    public fun subscribe(listener: CybertonicaListener?): Cybertonica {
        state.listener = listener
        return this
    }

    /**
     * The user id is stored before start runs, so it stays set even if start then throws; a null
     * userId clears it.
     */
    public fun start(team: String?, proxyUrl: String?, userId: String?): String? {
        if (team == null) throw InvalidConfigurationException("team", null)
        if (proxyUrl == null) throw InvalidConfigurationException("proxyUrl", null)
        this.setUserId(userId)
        return start(team, proxyUrl)
    }

    public fun start(team: String?, proxyUrl: String?): String? {
        if (team == null) throw InvalidConfigurationException("team", null)
        if (proxyUrl == null) throw InvalidConfigurationException("proxyUrl", null)
        Settings.setProperty(ConfigurationKey.SERVER_BASE_URL, proxyUrl)
        return start(team)
    }

    /**
     * Requires setApplicationContext first, otherwise CybertonicaInitializationException. Calls
     * after a successful start only return the current session id.
     */
    public fun start(team: String?): String? {
        if (team == null) throw InvalidConfigurationException("team", null)

        if (isStarted()) return getSessionId()

        val perfTracer = PerfTracer.instance
        perfTracer.begin("start")

        val state = this.state

        if (state.appContext == null) {
            throw CybertonicaInitializationException()
        }

        // The team is stored before the checks below finish, so getTeam stops throwing from here
        // on.
        Settings.team = team

        state.also { state ->
            // Without a subscriber a no-op listener is installed
            if (state.listener == null) {
                state.listener = object : CybertonicaListener {
                    override fun onReady() {}

                    override fun onSendSuccess(result: SendResult?) {}

                    override fun onSendFailure(exception: Exception?, result: SendResult?) {}
                    override fun onClientWarning(type: ClientWarning?) {}
                }
            }
            val handlerThread = HandlerThread("CybertonicaHandlerThread")
            // Uncaught exceptions on the worker thread go to CrashHandler.
            handlerThread.uncaughtExceptionHandler = CrashHandler()
            handlerThread.start()
            state.workerHandler = Handler(handlerThread.looper)
            state.mainHandler = Handler(state.appContext!!.mainLooper)
            // Initialization runs on the worker thread, so start returns before it completes and
            // ready may still be false.
            state.workerHandler.post(SdkInitializationTask(state))
            state.started = true

            val debugLog = Settings.properties[ConfigurationKey.DEBUG_LOG]
            // Logging happens only when DEBUG_LOG is exactly "enabled".
            if (debugLog?.value == "enabled") {
                Log.i("Cybertonica", "Cybertonica started with sessionId=" + Settings.sessionId)
            }

            // The prefetch task is submitted only once per process
            val context: Context? = state.appContext
            synchronized(Prefetcher::class.java) {
                if (!Prefetcher.started) {
                    Prefetcher.started = true
                    Prefetcher.future = Prefetcher.executor.submit(PrefetchTask(context))
                }
            }

            Workers.pool.execute(StartupTask())
        }

        perfTracer.end("start")
        return getSessionId()
    }

    public fun forceSendTracking(): Boolean {
        // Nothing is sent before start or before initialization has marked the state ready; false
        // reports that.
        if (isStarted() && state.ready) {
            // 1 selects the tracking data
            state.sendForced(1)
            return true
        }
        return false
    }

    public fun forceSendFingerprint(): Boolean {
        // Same rule as forceSendTracking: false and no send until started and ready.
        if (isStarted() && state.ready) {
            // 2 selects the fingerprint data
            state.sendForced(2)
            return true
        }
        return false
    }

    public fun getCaptcha(callback: CaptchaCallback?) {
        state.execute(CaptchaRequest(this))
    }

    public fun getCaptchaV2(callback: CaptchaCallback?) {
        state.execute(CaptchaRequestV2(this))
    }

    public fun verifyCaptcha(id: String?, value: String?, callback: VerifyCallback?) {
        state.execute(VerifyCaptchaRequest(this, id, value))
    }

    public fun verifyCaptchaV2(id: String?, foregroundDots: List<kotlin.Pair<Int, Int>>, callback: VerifyCallback?) {
        // Kotlin pairs are converted to android.util.Pair for the overload below.
        val foregroundDotsFixed: Collection<Pair<Int, Int>> = foregroundDots.map { Pair(it.first, it.second) }
        verifyCaptchaV2(id, foregroundDotsFixed, callback)
    }

    public fun verifyCaptchaV2(id: String?, foregroundDots: Collection<Pair<Int, Int>>?, callback: VerifyCallback?) {
        state.execute(VerifyCaptchaRequestV2(this, id, foregroundDots))
    }

    @Deprecated(message = "")
    public fun getApplicationId(): String {
        // Throws until applicationId has been set.
        return Settings.applicationId ?: throw RuntimeException("applicationId is not ready yet")
    }

    @Deprecated(message = "")
    public fun getDeviceId(): String? {
        return DeviceInfo.deviceId(SdkState.DEFAULT.appContext)
    }

    public fun getUserId(): String? {
        return Settings.userId
    }

    public fun setUserId(userId: String?): Cybertonica {
        Settings.userId = userId
        return this
    }

    public fun getLatestEncryptedAlerts(): String? {
        return state.latestEncryptedAlerts
    }

    public fun getSdkVersion(): String {
        return "4.11.5-ts"
    }

    public fun isPaused(): Boolean {
        return state.paused
    }

    public fun pause() {
        state.paused = true
    }

    public fun resume() {
        state.paused = false
    }

    public fun getTeam(): String {
        // Throws until start has stored the team.
        return Settings.team ?: throw RuntimeException("Cybertonica SDK not started!")
    }

    public fun isStarted(): Boolean {
        return state.started
    }

    public fun getSessionId(): String? {
        return Settings.sessionId
    }

    public fun disableDataGathering(type: Type): Cybertonica {
        // INSTALLED_APPS can be disabled only in builds that contain InstalledAppsInfo; otherwise
        // this throws and the type is not added.
        if (type == Type.INSTALLED_APPS) {
            try {
                Class.forName("ru.cydatia.sdk.InstalledAppsInfo")
            } catch (e: ClassNotFoundException) {
                throw CybertonicaInitializationException("This version of Cybertonica SDK doesn't support INSTALLED_APPS feature, please use another build.")
            }
        }
        Settings.disabledTypes.add(type)
        return this
    }

    public fun setActivityContext(activity: Activity?) {
        // A null activity is passed through unchanged.
        ActivityLifecycleTracker.callbacks.onActivityStarted(activity)
    }

    public fun setApplicationContext(application: Application) {
        state.also { state ->
            if (state.appContext == null) {
                val appContext = application.applicationContext
                if (state.appContext == null) {
                    state.appContext = appContext
                }
                application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.callbacks)
            }
        }
    }

    public fun setExtraField(key: String?, value: String?) {
        if (key == null) throw CybertonicaInitializationException("key is null!")
        // A null value is stored under the key as it is; only the key must be non-null.
        ExtraFields.instance.values[key] = value
    }

    public fun setEventId(channel: String?, extid: String?): Cybertonica {
        if (channel == null) throw InvalidConfigurationException("channel", null)
        if (extid == null) throw InvalidConfigurationException("extid", null)
        // Replaces any earlier channel and extid.
        Settings.eventParams = EventParams(channel, extid)
        return this
    }

    public fun setProxyUrl(proxyUrl: String?): Cybertonica {
        if (proxyUrl == null) throw InvalidConfigurationException("proxyUrl", null)
        // Same effect as the proxyUrl given to start.
        Settings.setProperty(ConfigurationKey.SERVER_BASE_URL, proxyUrl)
        return this
    }

    public fun getProperty(key: ConfigurationKey): String? {
        return Settings.getProperty(key)
    }

    public companion object {
        @JvmField
        public val INSTANCE: Cybertonica = Cybertonica()

        @JvmStatic
        public fun getInstance(): Cybertonica {
            return INSTANCE
        }
    }
}
