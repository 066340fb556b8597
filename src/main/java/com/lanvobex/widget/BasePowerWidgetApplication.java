/*
 * Application base that builds the state, app and service message buses at construction and keeps
 * counts of live and started activities from the lifecycle messages it receives. initialize runs
 * once from attachBaseContext to subscribe to the service bus and register itself as a state bus;
 * onCreate later subscribes to the app bus. The started count is republished on the state bus on
 * every started or stopped message, and getStateIndex exposes both counts. Subclasses supply
 * getAppResources, which activities use in place of their own resources.
 */
package com.lanvobex.widget;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.DeviceQuirks;
import unnamed.MessageBus;
import unnamed.SceneFactory;
import unnamed.StateBus;
import unnamed.StateBusRegistry;

/**
 * Sets up and provides the base message and state buses and counts created and started activities.
 */
public abstract class BasePowerWidgetApplication extends Application implements MessageBus.BusProvider,
		MessageBus.BusMessageListener, StateBus, StateBus.BusProvider {

	/**
	 * Guards initialize so repeated calls return early.
	 */
	private boolean initialized;

	protected final @NonNull MessageBus.BusProvider busHelper = new SceneFactory();

	public final @NonNull StateBus.BusProvider busListeners = new StateBusRegistry();

	public final @NonNull MessageBus stateMsgBus;

	protected final @NonNull MessageBus msgBus;
	protected final @NonNull MessageBus serviceMsgBus;

	protected BasePowerWidgetApplication() {
		// Buses are obtained in the constructor so the final fields are set before
		// attachBaseContext calls initialize.
		this.stateMsgBus = busHelper.provideBus(R.id.bus_state);
		this.msgBus = busHelper.provideBus(R.id.bus_app);
		this.serviceMsgBus = busHelper.provideBus(R.id.bus_service);
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		initialize();
	}

	/** Runs once, called from attachBaseContext() */
	public void initialize() {
		if (initialized) return;

		initialized = true;

		try {
			// Class.forName initializes the class, so its static setup runs here on the thread
			// calling attachBaseContext; a missing class is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException ignored) {
		}

		DeviceQuirks.detectScreenFlags(this);

		// Listen to service msg bus
		serviceMsgBus.subscribe(this);

		// Registers itself both in the registry and in the registry's provider.
		busListeners.registerBus(this);
		busListeners.getProvider().registerBus(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The app bus is subscribed only here, while the service bus was subscribed earlier in
		// initialize.
		msgBus.subscribe(this);
	}

	@Override
	public final @NonNull MessageBus provideBus(int busId) {
		return busHelper.provideBus(busId);
	}
	
	@Override
	public final @NonNull StateBus.BusProvider getProvider() {
		return busListeners.getProvider();
	}

	@Override
	public final @NonNull StateBus getBus(int busId) {
		return busListeners.getBus(busId);
	}

	@Override
	public final void registerBus(@NonNull StateBus bus) {
		busListeners.registerBus(bus);
	}

	@Override
	public final void unregisterBus(@NonNull StateBus bus) {
		busListeners.unregisterBus(bus);
	}

    @Override
    public int getStateBusId() {
        return R.id.bus_state;
    }

    @Override
    public MessageBus getStateMsgBus() {
        return stateMsgBus;
    }

    @Override
    public boolean hasState(int state) {
        return false;
    }

    private int activityCount;
    private int startedActivityCount;

    @Override
    public final int getStateIndex(int state) {
        // state_activity gives the live count and state_activity_started the started count; any
        // other state gives 0.
        switch (state) {
            case R.id.state_activity:
                return activityCount;
            case R.id.state_activity_started:
                return startedActivityCount;
        }

        return 0;
    }

    @Override
    public final String getStateName(int state) {
        return null;
    }

    @Override
    public final Object getStateValue(int state) {
        return null;
    }

    @Override
    public final float getStateFloat(int state) {
        return 0;
    }

    @Override
    public final long getStateLong(int state) {
        return 0;
    }

    @Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		// The counts change only here and never go below 0.
		switch (msg) {
			case 2131558786: // activity created
                activityCount++;
                break;

			case 2131558789: // activity started
                startedActivityCount++;
                // Posts the new started count as arg1, with arg2 1 for a start and 0 for a stop.
                stateMsgBus.postNow(this, 2131558951, startedActivityCount, 1, null);
                break;

            case 2131558792: // activity stopped
            	// Keeps the count at 0 if a stop arrives with no matching start; the state message
            	// is still posted, e.g. count 0 posts arg1 0, arg2 0.
            	if(startedActivityCount > 0) {
                    startedActivityCount--;
            	}
                stateMsgBus.postNow(this, 2131558951, startedActivityCount, 0, null);
                break;

            case 2131558793: // activity destroyed
                if(activityCount > 0) {
                    activityCount--;
                }
                break;
		}
	}

	/**
	 * Resources used by activities instead of their own
	 **/
	@NonNull public abstract Resources getAppResources();

}
