package support;

import common.StateBusRegistry;

import com.lanvobex.widget.StateBus;

/**
 * A registry that state buses are added to and removed from, by their bus id.
 */
public interface StateBusSource extends StateBusRegistry {
	StateBusSource getStateRegistry();

	void addStateBus(StateBus bus);

	void removeStateBus(StateBus bus);

	@Override default StateBusRegistry mainThread() {
		return getStateRegistry();
	}
}
