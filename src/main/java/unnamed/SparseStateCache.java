package unnamed;

import android.util.SparseArray;

/**
 * Per-widget states keyed by widget id.
 */
public class SparseStateCache extends SparseArray<Object> {
	public SparseStateCache(int initialCapacity) {
		super(initialCapacity);
	}
}
