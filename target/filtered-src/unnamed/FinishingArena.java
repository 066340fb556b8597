package unnamed;

/**
 * Arena that, on destroy, also asks its provider to trim memory.
 */
public final class FinishingArena extends Arena {
    // cancels this arena's requests and trims the provider
    public final void destroy() {
        provider.cancelRequest(arenaId);
        provider.trimMemory();
    }

    protected FinishingArena() {
        super(null);
    }
}
