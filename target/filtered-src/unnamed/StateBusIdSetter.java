package unnamed;

/**
 * Lets a widget view be given the id of its state bus.
 */
public interface StateBusIdSetter {

    /**
     * Receives the id used to look up this view's state bus.
     */
    void setStateBusId(int busId);

}
