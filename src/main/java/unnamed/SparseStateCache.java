package unnamed;

import android.util.SparseArray;

/**
 * Per-widget states keyed by widget id.
 */
public class SparseStateCache extends SparseArray<Object> {
	public SparseStateCache(int initialCapacity) {
		super(initialCapacity);
	}

	/** Takes the entry of key out and returns it; null when there was none. */
	public Object peek(int key) {
		final Object value = get(key);
		delete(key);
		return value;
	}
}
