package unnamed;

/**
 * Hands out at most capacity objects in order. Each one is created lazily with the no-arg
 * constructor, and the pool has no way to take one back.
 */
public final class ObjectPool {
    int index = 0;
    Object[] items;
    private final int capacity;
    private Class itemClass;

    public ObjectPool(int i, Class cls) {
        this.capacity = i;
        this.items = new Object[i];
        this.itemClass = cls;
    }

    /**
     * Returns null once exhausted. A failed instantiation also returns null but still uses up the
     * slot.
     */
    public final Object obtain() {
        if (this.index >= this.capacity) {
            return null;
        }
        Object obj = this.items[this.index];
        if (obj == null) {
            try {
                int i = this.index;
                this.items[i] = this.itemClass.newInstance();
                obj = this.items[this.index];
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e2) {
                e2.printStackTrace();
            }
        }
        this.index++;
        return obj;
    }

    public final boolean isFull() {
        return this.index == this.capacity;
    }
}
