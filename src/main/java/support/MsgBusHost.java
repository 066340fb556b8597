package support;

import common.BusHost;

/**
 * The BusHost of the application and activity bases.
 */
public interface MsgBusHost extends BusHost {
}
