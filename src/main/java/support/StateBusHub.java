package support;

import _u5c5.ListenerSet;

import android.util.SparseArray;

import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;

import java.util.Set;

/**
 * The application's own state buses by id, its registry, and the listeners registered with it.
 */
public final class StateBusHub {
	private final SparseArray<StateBus> buses;
	public final StateBusSource registry = new StateBusProvider();
	public final Set<MsgBusSubscriber> listeners = new ListenerSet();

	public StateBusHub(int capacity) {
		buses = new SparseArray<>(capacity);
	}

	public void register(MsgBusSubscriber listener) {
		listeners.add(listener);
	}

	public StateBus getStateBus(int busId) {
		synchronized (buses) {
			return buses.get(busId);
		}
	}

	public void addStateBus(StateBus bus) {
		synchronized (buses) {
			buses.put(bus.getStateBusId(), bus);
		}
	}

	public void removeStateBus(StateBus bus) {
		synchronized (buses) {
			if (buses.get(bus.getStateBusId()) == bus) buses.remove(bus.getStateBusId());
		}
	}
}
