package common;

import com.lanvobex.widget.MsgBus;

/**
 * A context (the application, an activity) that hands out the message buses by id.
 */
public interface BusHost {
	MsgBus getMsgBus(int busId);
}
