package internal;

import android.util.SparseArray;

import java.lang.ref.Reference;

/**
 * What a pseudo dialog hands to its dialog activity that an intent can't carry (drawables, views, spans), by the
 * dialog's serial; the values are WeakReferences, so the map keeps nothing alive.
 */
public final class WeakSerialMap {
	private final SparseArray<Object> map = new SparseArray<>();

	public synchronized void put(int serial, Object ref) {
		map.put(serial, ref);
	}

	public synchronized Reference<?> get(int serial) {
		return (Reference<?>) map.get(serial);
	}

	public synchronized void remove(int serial) {
		map.remove(serial);
	}
}
