package unnamed;

/**
 * Implemented by components that accept the id of the bus to use.
 */
public interface BusIdAware {
	/**
	 * @param busId id of the msgBus to use
	 */
	void setMsgBusId(int busId);
}
