/*
 * Forwards every StateBus state query to whichever bus was last announced on the player message
 * bus, falling back to StateBus.NULL so queries return empty defaults before any attach and after
 * a detach. The constructor subscribes to that message bus, and onBusMsg swaps the delegate on
 * attach messages.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ResourceStateBus implements MessageBus.BusMessageListener, StateBus {

    @NonNull
    private final MessageBus msgBus;
    @NonNull
    private StateBus bus = StateBus.NULL;
    /**
     * Id reported for this wrapper; it stays the same whatever bus is delegated to.
     */
    private int busId = R.id.ID_MSG_BUS_ID_PLAYER;
    private int attachMsgId;
    private int detachMsgId;

    public ResourceStateBus(@NonNull MessageBus.BusProvider provider) {
        msgBus = provider.provideBus(R.id.ID_MSG_BUS_ID_PLAYER);
        attachMsgId = R.id.ID_MSG_PLAYER_STATE_BUS_ATTACHED;
        detachMsgId = R.id.ID_MSG_PLAYER_STATE_BUS_DETACHED;
        msgBus.subscribe(this);
    }

    private void setBus(@NonNull StateBus bus) {
        this.bus = bus;
        bus.getStateBusId();
    }

    @Override
    public final int getStateBusId() {
        return busId;
    }

    @NonNull
    @Override
    public final MessageBus getStateMsgBus() {
        // Returns the player message bus this wrapper listens on, not the delegate's message bus.
        return msgBus;
    }

    @Override
    public final boolean hasState(int id) {
        return bus.hasState(id);
    }

    @Override
    public final int getStateIndex(int id) {
        return bus.getStateIndex(id);
    }

    @Override
    public final long getStateLong(int id) {
        return bus.getStateLong(id);
    }

    @Override
    public final float getStateFloat(int id) {
        return bus.getStateFloat(id);
    }

    @Nullable
    @Override
    public final String getStateName(int id) {
        return bus.getStateName(id);
    }

    @Nullable
    @Override
    public final Object getStateValue(int id) {
        return bus.getStateValue(id);
    }

    @Override
    public final void onBusMsg(final MessageBus msgBus, final int id, final int arg1, final int arg2, final Object obj) {
        if (id == attachMsgId) {
            // An attach replaces the current delegate outright, even if another bus is held.
            if (obj instanceof StateBus) setBus((StateBus) obj);
        } else if (id == detachMsgId) {
            // A detach naming a different bus is ignored, so a late detach of an older bus does
            // not clear a newer attached one.
            if (obj instanceof StateBus && obj == bus) setBus(StateBus.NULL);
        }
    }
}
