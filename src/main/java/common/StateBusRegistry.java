package common;

import support.StateBusProvider;

import com.lanvobex.widget.StateBus;

/**
 * The context (the application) that hands out the state buses by id; the StateBus lookups find it in the context chain.
 */
public interface StateBusRegistry {
	/** A registry that holds no bus: the lookups treat it as none found. */
	StateBusRegistry NONE = new StateBusProvider();

	StateBus getStateBus(int busId);

	/** The registry to use from the main thread. */
	StateBusRegistry mainThread();
}
