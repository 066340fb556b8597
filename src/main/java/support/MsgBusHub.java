package support;

import android.util.SparseArray;

import com.lanvobex.widget.MsgBus;

import unnamed.MainThreadMessageBus;

/**
 * Owns one main-thread bus per bus id, made on first request.
 */
public final class MsgBusHub {
	private final SparseArray<MsgBus> buses;

	public MsgBusHub(int capacity) {
		buses = new SparseArray<>(capacity);
	}

	public MsgBus getMsgBus(int busId) {
		synchronized (buses) {
			MsgBus bus = buses.get(busId);
			if (bus == null) {
				bus = new MainThreadMessageBus(busId);
				buses.put(busId, bus);
			}
			return bus;
		}
	}
}
