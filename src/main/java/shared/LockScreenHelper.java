package shared;

import common.PlayerPrefs;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

/**
 * The main screen shown over the lock screen (launches with the "ls" extra): the window shows while the device is
 * locked as long as the lock screen is active; R.id.timeout on the bus locks again (arg1 1, screen off) or leaves it.
 */
public final class LockScreenHelper {
	public final Activity activity;
	public MsgBus msgBus = MsgBus.NONE;
	/** True while the lock screen is set up. */
	public boolean active;
	public StateBus stateBus;
	public KeyguardManager keyguardManager;
	public final Handler handler = new Handler(Looper.getMainLooper());
	private PowerManager powerManager;
	private boolean locked;

	public LockScreenHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Sets the lock screen up for a "ls" launch. With lock screen controls off, or during a call, the activity finishes
	 * instead (unless the device is locked or the screen is off, for the first case) and false is returned.
	 */
	public boolean shouldHandleIntent(Intent intent) {
		keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		try {
			if (!PlayerPrefs.lockScreenControls.getValue() && !keyguardManager.isKeyguardLocked() && powerManager.isInteractive()) {
				activity.finish();
				return false;
			}
			switch (((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getMode()) {
				case AudioManager.MODE_IN_CALL:
				case AudioManager.MODE_RINGTONE:
				case AudioManager.MODE_IN_COMMUNICATION:
					activity.finish();
					return false;
			}
		} catch (Exception e) {
			Log.e("LockScreenHelper", "shouldHandleIntent", e);
			return true;
		}
		active = true;
		stateBus = StateBusHelper.fromContextMainTh(activity, R.id.bus_player);
		setLocked(true);
		return true;
	}

	/** Puts the window's show-when-locked state in line with the lock screen. */
	public void refreshLock() {
		locked = !active;
		setLocked(active);
	}

	public void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		if (!active || activity.isDestroyed() || msg != R.id.timeout) return;
		if (arg1 == 1) {
			if (powerManager != null && !powerManager.isInteractive()) setLocked(true);
		} else {
			setLocked(false);
			active = false;
		}
	}

	private void setLocked(boolean locked) {
		if (this.locked == locked) return;
		this.locked = locked;
		if (Build.VERSION.SDK_INT >= 27) {
			activity.setShowWhenLocked(locked);
		} else if (locked) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}
}
