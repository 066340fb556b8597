package unnamed;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Requests are tagged with an arena id. The callback and payload may be null.
 */
public interface PoolProvider {
    /** Starts the loader; trimMemory balances it. */
    void acquire();

    /** request bitmap */
    boolean enqueue(int arenaId, int width, long key, int id, int length, @Nullable ResultCallback resultCallback, @Nullable Object payload);

    void clear();

    void setMemoryLimit(int size,long valueId);

    void trimMemory();
}
