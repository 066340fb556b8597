/*
 * Hands out up to capacity instances of itemClass in slot order. Each slot is filled lazily
 * through the class's no-argument constructor, and obtain returns null once every slot is used.
 */
package unnamed;

public final class ObjectPool {
    int index = 0;
    Object[] items;
    private final int capacity;
    private Class itemClass;

    public ObjectPool(int capacity, Class itemClass) {
        this.capacity = capacity;
        this.items = new Object[capacity];
        this.itemClass = itemClass;
    }

    public final Object obtain() {
        if (this.index >= this.capacity) {
            return null;
        }
        Object obj = this.items[this.index];
        // If reflection fails, the error is printed and the slot stays null, so obtain returns
        // null but still advances index.
        if (obj == null) {
            try {
                this.items[this.index] = this.itemClass.newInstance();
                obj = this.items[this.index];
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        this.index++;
        return obj;
    }

    public final boolean isFull() {
        return this.index == this.capacity;
    }
}
