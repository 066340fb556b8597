package unnamed;

import java.util.Arrays;

/**
 * Flags of list items by item id: get answers 0 for an id that was never put. size and count
 * both hold the number of ids stored.
 */
public final class ListItemClick {
	private long[] keys;
	private int[] values;
	public int size;
	public int count;

	public ListItemClick(int capacity) {
		keys = new long[capacity];
		values = new int[capacity];
	}

	public final int get(long id) {
		int i = Arrays.binarySearch(keys, 0, size, id);
		return i >= 0 ? values[i] : 0;
	}

	public final void put(long id, int flags) {
		int i = Arrays.binarySearch(keys, 0, size, id);
		if(i >= 0) {
			values[i] = flags;
			return;
		}
		i = ~i;
		if(size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2 + 1);
			values = Arrays.copyOf(values, size * 2 + 1);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = id;
		values[i] = flags;
		count = ++size;
	}

	public final void clear() {
		size = count = 0;
	}
}
