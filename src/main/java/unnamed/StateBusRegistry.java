/*
 * Keeps two id-keyed maps of state buses: a global one used by the registry's own BusProvider
 * methods, and a local one reached through getProvider(), whose LocalBusProvider reads and writes
 * it directly. Buses are keyed by their own getStateBusId, and id 0 is refused on both register
 * and unregister. A lookup of an unknown id returns StateBus.NULL rather than null.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;

public final class StateBusRegistry implements StateBus.BusProvider {

    @NonNull
    protected final SparseStateCache localBuses = new SparseStateCache(4);
    @NonNull
    protected final SparseStateCache globalBuses = new SparseStateCache(4);
    @NonNull
    private final Object lock = new Object();
    @NonNull
    private final StateBus.BusProvider localProvider = new LocalBusProvider();

    @NonNull
    @Override
    public final StateBus getBus(int busId) {
        // globalBuses is read and written only while holding lock; localBuses is never accessed
        // under it.
        synchronized (lock) {
            StateBus b = (StateBus) globalBuses.get(busId);
            return b == null ? StateBus.NULL : b;
        }
    }

    @Override
    public final void registerBus(@NonNull StateBus bus) {
        synchronized (lock) {
            putBus(bus, globalBuses);
        }
    }

    @Override
    public final void unregisterBus(@NonNull StateBus bus) {
        synchronized (lock) {
            removeBus(bus, globalBuses);
        }
    }

    protected static void putBus(@NonNull StateBus bus, @NonNull SparseStateCache cache) {
        final int id = bus.getStateBusId();
        // Id 0 is rejected on both put and remove, so a bus needs a non-zero id before it can be
        // registered.
        if (id == 0) throw new IllegalArgumentException("bad id="+id+" for state bus="+bus);
        cache.put(id, bus);
    }

    protected static void removeBus(@NonNull StateBus bus, @NonNull SparseStateCache cache) {
        final int id = bus.getStateBusId();
        if (id == 0) throw new IllegalArgumentException("bad id="+id+" for state bus="+bus);
        final StateBus b = (StateBus) cache.peek(id);
        // keep an entry that belongs to another bus
        if (b != bus) cache.put(id, b);
    }

    @NonNull
    @Override
    public final StateBus.BusProvider getProvider() {
        return localProvider;
    }

    /**
     * A non-static inner class, so it reads and writes the enclosing registry's localBuses.
     */
    public final class LocalBusProvider implements StateBus.BusProvider {

        protected LocalBusProvider() {
        }

        @NonNull
        @Override
        public final StateBus getBus(int busId) {
            StateBus b = (StateBus) localBuses.get(busId);
            return b == null ? StateBus.NULL : b;
        }

        @Override
        public final void registerBus(@NonNull StateBus bus) {
            putBus(bus, localBuses);
        }

        @Override
        public final void unregisterBus(@NonNull StateBus bus) {
            removeBus(bus, localBuses);
        }

        @NonNull
        @Override
        public final StateBus.BusProvider getProvider() {
            return this;
        }
    }

}
