package unnamed;

/**
 * A fixed number of reusable items of one class, handed out in order by obtain until a flush
 * writes them and sets index back to 0.
 */
public final class BatchBuffer {
	public final Object[] items;
	public int index;

	public BatchBuffer(int capacity, Class<?> itemClass) {
		items = new Object[capacity];
		try {
			for (int i = 0; i < capacity; i++) {
				java.lang.reflect.Constructor<?> c = itemClass.getDeclaredConstructor();
				c.setAccessible(true);
				items[i] = c.newInstance();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(itemClass.getName(), e);
		}
	}

	/** The next free item, or null when all are taken. */
	public Object obtain() {
		return index < items.length ? items[index++] : null;
	}
}
