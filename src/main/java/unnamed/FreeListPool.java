/*
 * Hands out instances of one PoolItem subclass and reuses recycled ones through a singly linked
 * free list threaded through each item's nextFree field. At most maxFree (3) items are kept on the
 * list. New items are made by reflection, so the class needs an accessible no-argument
 * constructor. Recycled items are reset before they go back on the list.
 */
package unnamed;

/** Simple free-list pool of {@link PoolItem} instances. */
public final class FreeListPool {
    private final int maxFree = 3;

    private int createdCount;
    private int recycleCount;
    private int inUseCount;
    private int freeCount;
    private PoolItem freeHead;
    private Class itemClass;

    public FreeListPool(final Class itemClass_) {
        itemClass = itemClass_;
    }

    public final PoolItem obtain() {
        inUseCount++;
        PoolItem item;
        // The head of the free list is taken first, in last-in, first-out order. Clearing nextFree
        // keeps the handed-out item from linking back into the list.
        if (freeHead != null) {
            item = freeHead;
            freeHead = freeHead.nextFree;
            item.nextFree = null;
            freeCount--;
            item.inUse = true;
        } else {
            try {
                createdCount++;
                item = (PoolItem) itemClass.newInstance();
                item.inUse = true;
            } catch (final InstantiationException e) {
                // Reflection failures, such as an abstract class or a private constructor, are
                // rethrown unchecked.
                throw new RuntimeException(e);
            } catch (final IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return item;
    }

    public final void recycle(final PoolItem item) {
        item.inUse = false;
        item.reset();
        recycleCount++;
        // Once three items are on the list, a further recycled item is reset but not kept, and it
        // is left for garbage collection.
        if (freeCount < maxFree) {
            item.nextFree = freeHead;
            freeHead = item;
            freeCount++;
            inUseCount--;
        }
    }

    public static abstract class PoolItem {
        PoolItem nextFree;
        boolean inUse;

        public abstract void reset();
    }
}
