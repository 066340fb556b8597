/*
 * Application base that owns the message and state bus hubs, creates the app, GUI and app-command
 * buses, and serves as the app state bus. init, run once from attachBaseContext, sets
 * PlatformFlags screen classes, subscribes to the command bus and registers state buses; onCreate
 * then subscribes to the GUI bus. Lifecycle messages handled in onBusMsg keep counts of live and
 * started activities, which getIntState exposes and each start or stop announces on the app bus.
 * Subclasses supply skins, themed resources and configuration handling.
 */
package com.lanvobex.widget.app;

import support.BackgroundHelper;
import support.StateBusHub;
import support.MsgBusHub;
import support.MsgBusHost;
import support.StateBusProvider;
import support.PlatformFlags;
import support.StateAccessHost;
import support.StateBusSource;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import bin.ghost.gho;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;

public abstract class BasePowerWidgetApplication extends Application implements MsgBusHost, StateBusSource, StateBus, MsgBusSubscriber, StateAccessHost {
	public static final int DEFAULT_FLAGS =
			0;

	static {
		System.loadLibrary("yrf");
		gho.z(true);
	}

	/**
	 * The hubs are declared before the bus fields below, which field initialization order requires
	 * since those fields read from them.
	 */
	public final MsgBusHub msgBusHub = new MsgBusHub(1);
	public final StateBusHub stateBusHub = new StateBusHub(1);

	public final MsgBus appMsgBus = msgBusHub.getMsgBus(R.id.bus_app);
	public final MsgBus guiMsgBus = msgBusHub.getMsgBus(R.id.bus_gui);
	public final MsgBus appCmdMsgBus = msgBusHub.getMsgBus(R.id.bus_app_cmd);

	public int activeActivities;
	public int liveActivities;

	public boolean initialized;

	public void init() {
		// The guard makes repeated calls no-ops.
		if (initialized) return;
		initialized = true;
		// Below API 22 the AsyncTask class is loaded early; a missing class is ignored.
		if (Build.VERSION.SDK_INT < 22) {
			try {
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException e) {
			}
		}

		boolean debug = PlatformFlags.DEBUG;
		final Resources res = getResources();
		try {
			DisplayMetrics dm = res.getDisplayMetrics();
			int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Large means XLARGE, or LARGE with a longest side above 1000 pixels.
			PlatformFlags.isLargeScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE && (Math.max(dm.widthPixels, dm.heightPixels) > 1000));
			// Integer division: 2400 by 1080 gives 2 (tall) while 1920 by 1080 gives 1; a zero
			// width throws ArithmeticException, which the catch logs, leaving the remaining flags
			// unchanged.
			PlatformFlags.isTallScreen = dm.heightPixels / dm.widthPixels >= 2;
			PlatformFlags.isBigScreen = dm.heightPixels > 1000 || dm.widthPixels > 1000;
			PlatformFlags.isHugeScreen = dm.heightPixels > 1000 && dm.widthPixels > 1000;
		} catch (Throwable t) {
			Log.e("Platform", "", t);
		}

		appCmdMsgBus.subscribe(this);
		stateBusHub.addStateBus(this);
		((StateBusProvider) stateBusHub.registry).addStateBus(this);
	}
	@Override public final StateBusSource getStateRegistry() {
		return (StateBusProvider) stateBusHub.registry;
	}
	@Override public final StateBus getStateBus(int id) {
		return stateBusHub.getStateBus(id);
	}
	@Override public final void addStateBus(StateBus bus) {
		stateBusHub.addStateBus(bus);
	}
	@Override public final void removeStateBus(StateBus bus) {
		stateBusHub.removeStateBus(bus);
	}
	@Override public void attachBaseContext(Context fbc) {
		super.attachBaseContext(fbc);
		init();
	}

	@Override public void onCreate() {
		super.onCreate();

		// Delivers activity lifecycle posts to onBusMsg.
		guiMsgBus.subscribe(this);
	}
	@Override public boolean getBooleanState(int id) {
		return false;
	}
	@Override public final float getFloatState(int id) {
		return 0;
	}
	@Override public int getIntState(int id) {
		// Reports the counters kept by onBusMsg; every other id gives 0.
		if (id == R.id.state_app_active_activities) return activeActivities;
		else if (id == R.id.state_app_live_activities) return liveActivities;
		return 0;
	}
	@Override public final MsgBus getMsgBus(int channel) {
		return msgBusHub.getMsgBus(channel);
	}
	@Override public Object getObjectState(int id) {
		return null;
	}
	@Override public final int getStateBusId() {
		return R.id.bus_app;
	}
	@Override public final MsgBus getStateMsgBus() {
		return appMsgBus;
	}
	@Override public String getStringState(int id) {
		return null;
	}
	@Override public final long getLongState(int id) {
		return 0L;
	}
	@Override public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object o) {
		if (what == R.id.msg_activity_on_create) {
			liveActivities++;
		} else if (what == R.id.msg_activity_on_destroy) {
			// Floored at zero so an unmatched destroy cannot make the count negative.
			if (liveActivities > 0) liveActivities--;
		} else if (what == R.id.msg_activity_on_start) {
			activeActivities++;
			// arg1 carries the new count, and arg2 is 1 for a start and 0 for a stop.
			appMsgBus.post(this, R.id.msg_app_active_activities_change, activeActivities, 1, null);
		} else if (what == R.id.msg_activity_on_stop) {
			// Example: with two started activities, one stop leaves 1 and posts; the next reaches
			// 0 and calls onAppBackground before posting. A stop at 0 leaves the count at 0 but
			// still posts.
			if (activeActivities > 0 && 0 == --activeActivities) {
				// Last started activity was stopped
				BackgroundHelper.onAppBackground(this, true);
			}
			appMsgBus.post(this, R.id.msg_app_active_activities_change, activeActivities, 0, null);
		}
	}

	public abstract int[] getSkinIds();
	public abstract int getThemeVersion();
	public abstract Resources getSkinResources();
	public abstract Resources getThemedResources();
	public abstract boolean applyConfiguration(Configuration incomingConfig);
	public abstract String getSkinName();
	public abstract boolean updateConfiguration(Configuration incomingConfig);
	/**
	 * The result is read by BasePowerWidgetActivity.attachBaseContext: 2 forces
	 * onConfigurationChanged, and 0 allows it when orientation or size differ.
	 */
	public abstract int adjustConfiguration(Context ctx, Configuration appConfig, boolean apply);
	public abstract void handleSkinIntent(Context ctx, Intent i);
}
