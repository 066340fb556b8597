package support;

import android.util.SparseArray;

import com.lanvobex.widget.StateBus;

/**
 * Holds the state buses by their bus id.
 */
public final class StateBusProvider implements StateBusSource {
	private final SparseArray<StateBus> buses = new SparseArray<>(4);

	@Override public StateBusSource getStateRegistry() {
		return this;
	}

	@Override public StateBus getStateBus(int busId) {
		synchronized (buses) {
			return buses.get(busId);
		}
	}

	@Override public void addStateBus(StateBus bus) {
		synchronized (buses) {
			buses.put(bus.getStateBusId(), bus);
		}
	}

	/** An entry that belongs to another bus stays. */
	@Override public void removeStateBus(StateBus bus) {
		synchronized (buses) {
			if (buses.get(bus.getStateBusId()) == bus) buses.remove(bus.getStateBusId());
		}
	}
}
