package com.lanvobex.poweramp.widgetpackcommon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses fill providers in their constructor, and each entry must be a WidgetUpdater or
 * updateWidgets throws ClassCastException.
 */
public abstract class BaseWidgetUpdaterService extends Service {
	private static SharedPreferences preferences;
	private static boolean skipWhenScreenOff, storageUnmounted, needsFullUpdate;

	public static final IntentFilter trackChangedFilter = new IntentFilter(
			"com.lanvobex.audioplayer.TRACK_CHANGED"), aaChangedFilter = new IntentFilter(
			"com.lanvobex.audioplayer.AA_CHANGED");

	public static final IntentFilter statusChangedFilter = new IntentFilter(
			"com.lanvobex.audioplayer.STATUS_CHANGED"), playingModeChangedFilter = new IntentFilter(
			"com.lanvobex.audioplayer.PLAYING_MODE_CHANGED");

	private ServiceBinder binder = new ServiceBinder(this);
	private boolean bound, destroyed;
	private PowerManager powerManager;

	protected List providers = new ArrayList();

	// 0: stop the idle service, 1: update the widgets
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			if (!destroyed) {
				switch (msg.what) {
				case 0:
					stopSelf();
					break;

				case 1:
					updateWidgets((Intent)msg.obj, false);
					break;
				}
			}
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		bound = true;
		resetStopTimer();
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		bound = false;
		resetStopTimer();
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		resetStopTimer();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancels pending updates and the stop message; the stop timer is re-armed below.
		handler.removeCallbacksAndMessages(null);
		if (intent != null) {
			handler.removeCallbacksAndMessages(null);
			// Reset on every command, so only a media-removed intent or an OS-driven update sets
			// it again.
			storageUnmounted = false;
			final String action = intent.getAction();
			if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
				storageUnmounted = true;
				updateWidgets(intent, false);
			} else if (intent.getBooleanExtra("updateByOs", false)) {
				updateWidgets(intent, false);
			} else {
				if (action != null) { // WidgetPAPIReceiver sent us an intent upon receiving a
										// broadcast
					scheduleUpdate(intent);
				} else { // No action: postpone the update for 2.1 sec
					handler.sendMessageDelayed(handler.obtainMessage(1, intent), 2100);
				}
			}
		}
		resetStopTimer();
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// Stops the service after 10 sec without further requests
	private void resetStopTimer() {
		// Only the stop message is replaced, so a pending update survives. For example, calls at 0
		// s and 8 s stop the service at 18 s.
		handler.removeMessages(0);
		handler.sendMessageDelayed(handler.obtainMessage(0), 10000);
	}

	public final synchronized void scheduleUpdate(final Intent intent) {
		// This also drops the pending stop message.
		handler.removeCallbacksAndMessages(null);
		final String action = intent.getAction();
		// Status, album-art and playing-mode changes apply at once, and anything else waits 250
		// ms. Each call cancels the previous message, so a burst yields one update.
		final int delay = "com.lanvobex.audioplayer.AA_CHANGED".equals(action)
				|| "com.lanvobex.audioplayer.PLAYING_MODE_CHANGED".equals(action)
				|| "com.lanvobex.audioplayer.STATUS_CHANGED".equals(action) ? 0 : 250;
		handler.sendMessageDelayed(handler.obtainMessage(1, intent), delay);
	}

	public final void updateWidgets(final Intent intent, final boolean cancelPending) {
		if (!destroyed) {
			handler.removeMessages(1);
			// cancelPending forces an update while the screen is off.
			if (cancelPending || powerManager.isScreenOn() || !skipWhenScreenOff) {
				boolean updateByOs = false;
				if (intent != null && intent.getBooleanExtra("updateByOs", false)) {
					updateByOs = true;
					// OS-driven updates re-read the real storage state.
					storageUnmounted = !Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState());
				}
				final SharedPreferences prefs = getPreferences(this);
				for (Object o : providers) {
					final WidgetUpdater provider = (WidgetUpdater)o;
					provider.update(this, prefs, null, storageUnmounted, needsFullUpdate, updateByOs);
				}
				// A full update applies to one pass only.
				needsFullUpdate = false;
			}
		}
	}

	public static synchronized SharedPreferences getPreferences(final Context context) {
		// Created once per process and shared by all instances.
		if (preferences == null) {
			final Context appContext = context.getApplicationContext();
			// For example, package "a.b" uses the preferences file "a.b_appwidgets".
			preferences = appContext.getSharedPreferences(
					appContext.getPackageName() + "_appwidgets", MODE_PRIVATE);
		}
		return preferences;
	}

	public static final class ServiceBinder extends Binder {
		BaseWidgetUpdaterService service;

		public ServiceBinder(final BaseWidgetUpdaterService service) {
			this.service = service;
		}

		public final BaseWidgetUpdaterService getService() {
			return service;
		}
	}
}
