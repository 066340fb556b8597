package unnamed;

import java.util.Arrays;

/**
 * Map from long ids to cached entries of one cache slot. Removing an entry leaves the others at
 * their index, so a cursor can remove the entry it just returned and go on. Key 0 is kept apart and
 * a cursor reports it at index -1.
 */
public class SlotMap {
	public long[] keys = new long[8];
	Object[] values = new Object[8];
	boolean[] used = new boolean[8];
	Object zeroValue;
	boolean hasZero;
	public Cursor cursorA, cursorB;

	private int indexOf(long key) {
		for (int i = 0; i < used.length; i++) {
			if (used[i] && keys[i] == key) return i;
		}
		return -1;
	}

	public Object get(long key) {
		if (key == 0) return hasZero ? zeroValue : null;
		final int i = indexOf(key);
		return i < 0 ? null : values[i];
	}

	/** Returns the entry the key held before, or null. */
	public Object put(long key, Object value) {
		if (key == 0) {
			final Object old = hasZero ? zeroValue : null;
			zeroValue = value;
			hasZero = true;
			return old;
		}
		int i = indexOf(key);
		if (i >= 0) {
			final Object old = values[i];
			values[i] = value;
			return old;
		}
		for (i = 0; i < used.length && used[i]; i++) { }
		if (i == used.length) {
			keys = Arrays.copyOf(keys, i * 2);
			values = Arrays.copyOf(values, i * 2);
			used = Arrays.copyOf(used, i * 2);
		}
		keys[i] = key;
		values[i] = value;
		used[i] = true;
		return null;
	}

	public Object remove(long key) {
		if (key == 0) {
			final Object old = hasZero ? zeroValue : null;
			zeroValue = null;
			hasZero = false;
			return old;
		}
		final int i = indexOf(key);
		if (i < 0) return null;
		final Object old = values[i];
		values[i] = null;
		used[i] = false;
		return old;
	}

	public void clear() {
		Arrays.fill(values, null);
		Arrays.fill(used, false);
		zeroValue = null;
		hasZero = false;
	}

	/** Walks the keys: index is the next entry to return (-1 for key 0), lastIndex the one returned. */
	public static class Cursor {
		public final SlotMap map;
		public int index, lastIndex;
		public boolean hasNext, valid = true;

		public Cursor(SlotMap map) {
			this.map = map;
			reset();
		}

		public void reset() {
			lastIndex = -2;
			index = -2;
			advance();
		}

		public void advance() {
			if (index == -2 && map.hasZero) {
				index = -1;
				hasNext = true;
				return;
			}
			for (int i = Math.max(index + 1, 0); i < map.used.length; i++) {
				if (map.used[i]) {
					index = i;
					hasNext = true;
					return;
				}
			}
			index = map.used.length;
			hasNext = false;
		}

		/** Removes the entry last returned. */
		public void remove() {
			if (lastIndex == -1) {
				map.zeroValue = null;
				map.hasZero = false;
			} else if (lastIndex >= 0) {
				map.values[lastIndex] = null;
				map.used[lastIndex] = false;
			}
			lastIndex = -2;
		}
	}
}
