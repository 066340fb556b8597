/*
 * Gives each client a distinct id and sends its bitmap requests, releases and cancellations to a
 * shared BitmapLoader. The loader uses that id to group the client's requests, so clearArena can
 * cancel them together.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.NonNull;

public class Arena {
    private static int nextArenaId = 1;

    private static final AtomicInteger arenaIdCounter = new AtomicInteger(-1);

    // parent provider
    protected final BitmapLoader provider;

    protected final int arenaId;

    public Arena(BitmapLoader provider) {
        this(provider, takeNextArenaId());
    }

    /**
     * Synchronized so that arenas built on different threads never receive the same id; ids start
     * at 1 and grow by one per call.
     */
    private static synchronized int takeNextArenaId() {
        return nextArenaId++;
    }


    private Arena(BitmapLoader provider, int arenaId) {
        if (arenaId == 0) throw new IllegalArgumentException("arenaId");
        if (provider == null) throw new IllegalArgumentException("aaProvider");
        this.provider = provider;
        this.arenaId = arenaId;
    }

    public final BitmapLoader getProvider() {
        return provider;
    }


    public final boolean submit(int width, long key, int id, int length, ResultCallback resultCallback) {
        return provider.enqueue(arenaId, width, key, id, length, resultCallback, null);
    }

    /**
     * Same as submit, but with a fixed width of 24 and the caller's data passed through as the
     * payload.
     */
    public final boolean submitWithData(long key, int id, int length, ResultCallback resultCallback, Object data) {
        return provider.enqueue(arenaId, 24, key, id, length, resultCallback, data);
    }


    /**
     * hands the bitmap back to the provider
     */
    public final void releaseBitmap(@NonNull BitmapWrapper bitmap) {
        provider.releaseEntry(bitmap);
    }

    public final void clearArena() {
        provider.cancelRequest(arenaId);
    }
}
