/*
 * Turns its hosting activity into a lock screen when the activity was launched with the "ls"
 * extra, and manages the activity's locked state. attach stores the bus and runs setupLockScreen.
 * That method either finishes the activity, based on preferences, keyguard and screen state and
 * audio mode, or marks the lock screen active, locks the window and posts show_view to the lock
 * layer. With the forced-timeout preference on, a window callback wrapper restarts a 5-second
 * handler timer on each touch and key press. hideLockScreen reverses setup in order, and onBusMsg
 * reacts to timeout messages while the lock screen is active and the activity is paused.
 */
package unnamed;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.lanvobex.audioplayer.ListActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.BasePowerWidgetActivity;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import shared.WindowCallbackWrapper;

/**
 * Shows the hosting activity as a lock screen and handles its locked state.
 */
public final class LockScreenHelper implements ViewTreeObserver.OnWindowAttachListener, MessageBus.BusMessageListener {
    public interface LockScreenHost {
        @Nullable LockScreenHelper getLockScreen();
    }

    @NonNull protected final BasePowerWidgetActivity activity;

    /**
     * Stays null until setupLockScreen runs, which is why onBusMsg checks it.
     */
    @Nullable private PowerManager powerManager;
    @Nullable public KeyguardManager keyguardManager;

    /** True while the lock screen is set up. */
    public boolean lockActive;
    @Nullable public StateBus overlay;
    /*
     * Whether the window is in locked state. With forced time-out, the screen is locked again when there was no
     * user interaction within 5 seconds.
     */
    protected boolean locked;

    @NonNull private MessageBus bus = MessageBus.NOOP;
    /* Defaults to MessageBus.NOOP so it can be posted to before the lock screen is set up. */
    @NonNull private MessageBus lockLayer = MessageBus.NOOP;

    public LockScreenHelper(@NonNull BasePowerWidgetActivity activity) {
        this.activity = activity;
    }

    /**
     * The "ls" extra is read back by attach and "screen_on" by setupLockScreen to decide whether
     * to start the forced timeout. Request code 10000 with FLAG_UPDATE_CURRENT replaces the extras
     * of an earlier pending intent that used the same code. A failed send, such as a canceled
     * intent, is only logged.
     */
    public static void launchLockActivity(@NonNull final Context context, final boolean screenOn) {
        final Intent intent = new Intent(context, ListActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                                                               | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("ls", true);
        intent.putExtra("screen_on", screenOn);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (final Throwable e) {
            Log.e("LockScreenHelper", "", e);
        }
    }

    /** @return Whether the activity is currently in locked state. */
    public final boolean isLocked() {
        return locked;
    }

    // -----------------------------------------------------------------------------------------------------------------

    public final boolean attach(@NonNull final MessageBus bus) {
        this.bus = bus;
        // Without the "ls" extra this returns true and skips setup. With it, the result is setup's
        // result, where false means the activity was finished.
        return !activity.getIntent().getBooleanExtra("ls", false) || setupLockScreen(activity.getIntent());
    }

    /** Sets up the lock screen, unless it is disabled while the device is unlocked or a call is in progress.
     *
     * @return false if the activity was finished instead.
     */
    public final boolean setupLockScreen(Intent intent) {
        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        try {
            // The activity finishes only when the lock screen is disabled and the device is both
            // unlocked and has its screen on. If the keyguard is up or the screen is off, setup
            // goes ahead even with the preference off.
            if (!TypedPrefs.ls_enable && (!keyguardManager.inKeyguardRestrictedInputMode() && powerManager.isScreenOn())) {
                activity.finish();
                return false;
            }
            // Ringtone, in-call and in-communication audio modes also finish the activity instead
            // of showing the lock screen.
            switch (((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getMode()) {
                case AudioManager.MODE_IN_CALL:
                case AudioManager.MODE_RINGTONE:
                case AudioManager.MODE_IN_COMMUNICATION:
                    activity.finish();
                    return false;
            }
        } catch (final Exception e) {
            Log.e("LockScreenHelper", "doLockScreenSetup", e);
            // On an error, setup is skipped but true is returned, so the activity stays open as an
            // ordinary screen.
            return true;
        }
        lockActive = true;

        overlay = StateBus.StateBusLookup.requireBus(activity, R.id.contentOverlay);

        // The window is locked before the lock layer is fetched and sent show_view with arg1 1.
        // hideLockScreen later sends the same message with arg1 0.
        setLocked(true);
        lockLayer = MessageBus.MessageBusHelper.getBus(activity, R.id.lock_door);
        lockLayer.postNow(this, R.id.show_view, 1, 0, null);

        if (TypedPrefs.ls_force_timeout && intent.getBooleanExtra("screen_on", false)) {
            // Any earlier pending lock message is removed first, so only one 5000 ms timer is
            // running at a time.
            handler.removeMessages(MSG_LS_LOCK);
            handler.sendEmptyMessageDelayed(MSG_LS_LOCK, 5000);
        }
        return true;
    }

    /** Switches the window into or out of locked state. */
    protected final boolean setLocked(final boolean locked) {
        final Window window = activity.getWindow();
        // This does nothing when the requested state equals the current one, and the method always
        // returns true.
        if (this.locked != locked) {
            this.locked = locked;

            final int showWhenLockedFlag;

            // On API 27 and above the flag is 0, which turns addFlags and clearFlags into no-ops,
            // and setShowWhenLocked at the end does the work instead.
            if (Build.VERSION.SDK_INT >= 27) {
                // setShowWhenLocked is called below
                showWhenLockedFlag = 0;
            } else {
                showWhenLockedFlag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            }

            if (TypedPrefs.direct_unlock) {
                // This runs on every state change, both locking and unlocking.
                // requestDismissKeyguard only exists from API 26, so on older platforms the error
                // from the missing method is caught and logged.
                try {
                    final KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                    km.requestDismissKeyguard(activity, null);
                } catch (final Throwable e) {
                    Log.e("LockScreenHelper", "", e);
                }
            }

            if (locked) {
                if (!TypedPrefs.ls_enable_land)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                window.addFlags(showWhenLockedFlag);

                if (TypedPrefs.ls_force_timeout) {
                    final Window.Callback callback = activity.getWindow().getCallback();
                    // The instanceof check stops the current callback from being wrapped a second
                    // time when the window is locked again.
                    if (!(callback instanceof TouchActivityCallback)) {
                        activity.getWindow().setCallback(new TouchActivityCallback(callback));
                    }
                }
            } else {
                // Unlocking clears only the show-when-locked state. The orientation request and
                // the touch wrapper stay in place, and detach is what removes the wrapper.
                window.clearFlags(showWhenLockedFlag);
            }

            if (Build.VERSION.SDK_INT >= 27) {
                activity.setShowWhenLocked(locked);
            }
        }
        return true;
    }

    @Override
    public final void onWindowAttached() {}

    @Override
    public final void onWindowDetached() {}

    public final void detach() {
        // Unwrap the touch-monitoring window callback, but only if lock screen is off
        if (TypedPrefs.ls_force_timeout) {
            if (!lockActive) {
                // The wrapper is unwrapped only when it is still the outermost callback, and any
                // other callback set on top of it is left alone.
                final Window.Callback callback = activity.getWindow().getCallback();
                if (callback instanceof TouchActivityCallback) {
                    activity.getWindow().setCallback(((TouchActivityCallback) callback).wrapped);
                }
            }
            // Cancel any pending lock.
            handler.removeMessages(MSG_LS_LOCK);
        }
    }

    /** Removes the lock screen if it is active. */
    public final void hideLockScreen() {
        if (lockActive) {
            // lockActive is cleared before detach runs because detach only unwraps the touch
            // callback when the lock screen is off. Resetting lockLayer to NOOP afterwards makes
            // any later posts go nowhere.
            setLocked(false);
            lockActive = false;
            detach();
            lockLayer.postNow(this, R.id.show_view, 0, 0, null);
            lockLayer = MessageBus.NOOP;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    // BusMessageListener

    @Override
    public final void onBusMsg(final MessageBus bus, final int msg, final int arg1, final int arg2, final Object object) {
        // Only timeout messages are handled, and only while the lock screen is active and the
        // activity is not resumed. arg1 1 locks the window again when the screen is off, and any
        // other arg1 value removes the lock screen completely.
        if (lockActive && !activity.isResumed()) {
            switch (msg) {
                case R.id.timeout:
                    switch (arg1) {
                        case 1:
                            // Lock again if the screen is off
                            if (powerManager != null && !powerManager.isScreenOn()) {
                                setLocked(true);
                            }
                            break;
                        default:
                            hideLockScreen();
                    }
                    break;
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Handling for lock screen.

    /** Receive delayed messages related to the lock screen. */
    private static final int MSG_LS_LOCK = 1;
    /**
     * Carries the saved screen-off timeout in arg1 so the handler can restore it.
     */
    private static final int MSG_LS_KEEP_TIMEOUT = 2;

    /**
     * The no-argument Handler constructor binds to the constructing thread's looper, so the helper
     * must be created on a looper thread such as the activity's main thread.
     */
    @NonNull protected final Handler handler = new Handler() {

        @Override
        public final void handleMessage(@NonNull final Message msg) {
            switch (msg.what) {
                case MSG_LS_LOCK:
                    // The handler clears the locked state, saves the system screen-off timeout,
                    // sets it to 100 ms, and restores the saved value 1000 ms later. For example,
                    // 30000 becomes 100 and then 30000 again. If reading the setting fails,
                    // nothing is written. If writing fails, no restore is scheduled, and the error
                    // is logged.
                    setLocked(false);
                    try {
                        final int prevTimeout = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 100);
                        sendMessageDelayed(obtainMessage(MSG_LS_KEEP_TIMEOUT, prevTimeout, 0, null), 1000);
                    } catch (final Throwable e) {
                        Log.e("LockScreenHelper", "", e);
                    }
                    break;
                case MSG_LS_KEEP_TIMEOUT:
                    // Only a positive saved value is written back.
                    if (msg.arg1 > 0) {
                        try {
                            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, msg.arg1);
                        } catch (final Throwable e) {
                            Log.e("LockScreenHelper", "", e);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Wraps the window callback and keeps the original in wrapped so detach can put it back. Each
     * key-down and every touch event, including moves and lifts, restarts the 5000 ms lock timer
     * and locks the window again if it was unlocked.
     */
    final class TouchActivityCallback extends WindowCallbackWrapper {
        protected Window.Callback wrapped;

        public TouchActivityCallback(final Window.Callback callback) {
            super(callback);
            wrapped = callback;
        }

        @Override
        public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
            if (keyEvent.getAction() == MotionEvent.ACTION_DOWN) {
                handler.removeMessages(MSG_LS_LOCK);
                handler.sendEmptyMessageDelayed(MSG_LS_LOCK, 5000);
                if (!locked) setLocked(true);
            }
            return super.dispatchKeyEvent(keyEvent);
        }

        @Override
        public final boolean dispatchTouchEvent(final MotionEvent motionEvent) {
            handler.removeMessages(MSG_LS_LOCK);
            handler.sendEmptyMessageDelayed(MSG_LS_LOCK, 5000);
            if (!locked) setLocked(true);
            return super.dispatchTouchEvent(motionEvent);
        }
    }
}
