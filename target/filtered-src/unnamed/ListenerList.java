package unnamed;

/**
 * Object list whose {@link #removeValue(Object)} only nulls the slot; {@link #compact()} removes the nulls later.
 */
public final class ListenerList extends ObjectList {
	private boolean dirty;

	public ListenerList(final int capacity, final Class type) {
		super(false, capacity, type);
	}

	/**
	 * Only the first match is nulled and size is unchanged, so indices stay valid for a loop
	 * already running.
	 */
	@Override
	public final boolean removeValue(final Object value) {
		boolean handled = false;
		final Object[] items = this.items;
		for (int i = 0, n = size; i < n; i++) {
			if (items[i] == value) {
				items[i] = null;
				dirty = true;
				handled = true;
				break;
			}
		}
		return handled;
	}

	/**
	 * Batch compaction: moves the remaining items over the nulled slots.
	 */
	public final void compact() {
		if (dirty) {
			final int n = size;
			final Object[] a = items;
			// Order is kept. For example, [a, null, b, null, c] becomes [a, b, c] with size 3.
			int nullTailIdx = -1;
			int result = 0;
			for (int r = 0; r < n; r++) {
				if (a[r] == null) {
					if (nullTailIdx <= r) {
						nullTailIdx = r + 1;
					}
					while (true) {
						if (nullTailIdx >= n) { // nothing left to move
							size = result;
							dirty = false;
							return;
						}
						if (a[nullTailIdx] != null) {
							a[r] = a[nullTailIdx];
							a[nullTailIdx] = null;
							nullTailIdx++;
							break;
						}
						nullTailIdx++;
					}
				}
				result++;
			}
			size = result;
			dirty = false;
		}
	}

	@Override
	public final void clear() {
		// After a clear there are no nulled slots left to compact.
		dirty = false;
		super.clear();
	}

	@Override
	protected final Object clone() throws CloneNotSupportedException {
		compact(); // Compact before clone
		return super.clone();
	}

	@Override
	public final boolean removeAll(final ObjectList other) {
		// Bulk removal is not supported on this list and always throws.
		throw new AssertionError();
	}
}
