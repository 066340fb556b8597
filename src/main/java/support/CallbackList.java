package support;

/**
 * An array of callbacks that may be walked while callbacks drop out: a callback that leaves during a walk leaves a
 * null slot, and endIteration closes the gaps.
 */
public final class CallbackList {
	public Object[] items;
	public int size;

	public CallbackList(Object[] items) {
		this.items = items;
	}

	/** Appends a callback, growing the array when it is full. */
	public void add(Object callback) {
		if (size == items.length) items = java.util.Arrays.copyOf(items, Math.max(2, size * 2));
		items[size++] = callback;
	}

	/** Drops the null slots. */
	public void endIteration() {
		int j = 0;
		for (int i = 0; i < size; i++) {
			if (items[i] != null) items[j++] = items[i];
		}
		for (int i = j; i < size; i++) items[i] = null;
		size = j;
	}
}
