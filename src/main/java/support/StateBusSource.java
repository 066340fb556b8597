package support;

import common.StateBusRegistry;

import com.lanvobex.widget.StateBus;

/**
 * A registry that state buses are added to and removed from, by their bus id; the older classes
 * look it up as a {@link unnamed.StateBus.BusProvider}.
 */
public interface StateBusSource extends StateBusRegistry, unnamed.StateBus.BusProvider {
	StateBusSource getStateRegistry();

	void addStateBus(StateBus bus);

	void removeStateBus(StateBus bus);

	@Override default StateBusRegistry mainThread() {
		return getStateRegistry();
	}

	@Override default unnamed.StateBus getBus(int busId) {
		StateBus bus = getStateBus(busId);
		return bus == null ? unnamed.StateBus.NULL : bus;
	}

	@Override default void registerBus(unnamed.StateBus bus) {
		addStateBus((StateBus) bus);
	}

	@Override default void unregisterBus(unnamed.StateBus bus) {
		removeStateBus((StateBus) bus);
	}

	@Override default unnamed.StateBus.BusProvider getProvider() {
		return getStateRegistry();
	}
}
