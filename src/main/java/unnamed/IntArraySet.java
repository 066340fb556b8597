package unnamed;

import java.util.Arrays;

/** A resizable array of ints, ordered or unordered like {@link ObjectList}; callers keep its values distinct. */
public final class IntArraySet {
	public int[] values;
	public int size;
	public boolean ordered;

	/** Creates an ordered array. */
	public IntArraySet(final int capacity) {
		this(true, capacity);
	}

	public IntArraySet(final boolean ordered, final int capacity) {
		this.ordered = ordered;
		values = new int[capacity];
	}

	public void add(final int value) {
		if (size == values.length) values = Arrays.copyOf(values, Math.max(8, size * 2));
		values[size++] = value;
	}
}
