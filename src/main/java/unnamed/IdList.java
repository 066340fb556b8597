package unnamed;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

/** The ids that a library operation collected: the first {@link #len} entries of {@link #ids}. */
public final class IdList {
	public @NonNull long[] ids;
	public int len;

	public IdList(final int capacity) {
		ids = new long[capacity];
	}

	/** Holds all of ids, without a copy. */
	public IdList(final @NonNull long[] ids) {
		this.ids = ids;
		len = ids.length;
	}

	public void add(final long id) {
		ensureCapacity(len + 1);
		ids[len++] = id;
	}

	public void addAll(final @NonNull IdList other) {
		addRange(other.ids, 0, other.len);
	}

	/** Adds src[from] up to, not including, src[to]. */
	public void addRange(final @NonNull long[] src, final int from, final int to) {
		final int n = to - from;
		ensureCapacity(len + n);
		System.arraycopy(src, from, ids, len, n);
		len += n;
	}

	private void ensureCapacity(final int n) {
		if (n > ids.length) ids = Arrays.copyOf(ids, Math.max(n, ids.length * 2));
	}
}
