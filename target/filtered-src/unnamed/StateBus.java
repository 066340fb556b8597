package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Read-only state lookup by id, with its own message bus.
 */
public interface StateBus {

    /**
     * Shared bus that holds no state, used in place of null.
     */
    @NonNull
    StateBus NULL = new NullStateBus();

    int getStateBusId();

    @NonNull
    MessageBus getStateMsgBus();

    boolean hasState(int id);

    int getStateIndex(int id);

    long getStateLong(int id);

    float getStateFloat(int id);

    @Nullable
    String getStateName(int id);

    @Nullable
    Object getStateValue(int id);


    interface BusProvider {

        @NonNull
        BusProvider NULL_PROVIDER = new NullBusProvider();

        @NonNull
        StateBus getBus(int msgBusId);

        void registerBus(@NonNull StateBus bus);

        void unregisterBus(@NonNull StateBus bus);

        @NonNull
        BusProvider getProvider();

        /**
         * Searches the context chain for a BusProvider and passes the result to
         * UiUtils.assertNonNull.
         */
        final class BusProviderLookup {
            @NonNull
            public static BusProvider getProvider(final Context context) {
                return UiUtils.assertNonNull(UiUtils.findContextOfType(context, BusProvider.class));
            }
        }

        final class NullBusProvider implements BusProvider {
            @Override
            public final StateBus getBus(int msgBusId) {
                return StateBus.NULL;
            }

            @Override
            public final void registerBus(StateBus bus) {

            }

            @Override
            public final void unregisterBus(StateBus bus) {

            }

            @Override
            public final BusProvider getProvider() {
                return this;
            }
        }


    }

    /**
     * Reports id -1 and no state, returns 0 for numbers and null for names and values, and uses
     * MessageBus.NOOP.
     */
    final class NullStateBus implements StateBus {

        @Override
        public final int getStateBusId() {
            return -1;
        }

        @NonNull
        @Override
        public final MessageBus getStateMsgBus() {
            return MessageBus.NOOP;
        }

        @Override
        public final boolean hasState(int id) {
            return false;
        }

        @Override
        public final int getStateIndex(int id) {
            return 0;
        }

        @Override
        public final long getStateLong(int id) {
            return 0;
        }

        @Override
        public final float getStateFloat(int id) {
            return 0;
        }

        @Nullable
        @Override
        public final String getStateName(int id) {
            return null;
        }

        @Nullable
        @Override
        public final Object getStateValue(int id) {
            return null;
        }

    }

    /**
     * getBus asks the provider directly. findBus goes through getProvider(), which for
     * StateBusRegistry is its local provider, so the two can look in different maps.
     */
    final class StateBusLookup {
        public static
        @NonNull
        StateBus getBus(Context context, int busId) {
            BusProvider p = UiUtils.findContextOfType(context, BusProvider.class);
            StateBus b = p == null || p == BusProvider.NULL_PROVIDER ? null : p.getBus(busId);
            if (b == null || b == StateBus.NULL) {
                throw new AssertionError(context);
            }
            return b;
        }

        @Nullable
        public static StateBus findBus(Context context, int busId) {
            BusProvider busProvider = UiUtils.findContextOfType(context, BusProvider.class);
            // This can return StateBus.NULL. requireBus turns that result into an error, but this
            // method does not.
            return busProvider == null || busProvider == BusProvider.NULL_PROVIDER ? null : busProvider.getProvider().getBus(busId);
        }

        @NonNull
        public static StateBus requireBus(Context context, int busId) {
            StateBus b = findBus(context, busId);
            if (b == null || b == StateBus.NULL) {
                throw new AssertionError("bus=" + b + " busId=0x" + Integer.toHexString(busId) + " context=" + context);
            }
            return b;
        }
    }
}
