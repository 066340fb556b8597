package unnamed;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Per-widget states keyed by widget id.
 */
public class SparseStateCache extends SparseArray<Object> {
	/** Two snapshots for iterating the values while entries are removed; one is active at a time. */
	public Snapshot primarySnapshot, secondarySnapshot;

	public SparseStateCache() {
		super();
	}

	public SparseStateCache(int initialCapacity) {
		super(initialCapacity);
	}

	/** The values the cache held when the snapshot was last cleared, in key order. */
	public final class Snapshot implements Iterable {
		public boolean active;
		Object[] values = new Object[0];

		/** Drops what the snapshot held and takes the cache's current values. */
		public void clear() {
			Arrays.fill(values, null);
			final int n = size();
			values = new Object[n];
			for(int i = 0; i < n; i++) values[i] = valueAt(i);
		}

		@Override public Iterator iterator() {
			return Arrays.asList(values).iterator();
		}
	}

	/** Takes the entry of key out and returns it; null when there was none. */
	public Object peek(int key) {
		final Object value = get(key);
		delete(key);
		return value;
	}
}
