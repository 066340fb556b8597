package common;

import com.lanvobex.widget.MsgBus;

import unnamed.MessageBus;

/**
 * A context (the application, an activity) that hands out the message buses by id. It is the
 * MessageBus.BusProvider the older classes look the context up as.
 */
public interface BusHost extends MessageBus.BusProvider {
	MsgBus getMsgBus(int busId);

	@Override default MessageBus provideBus(int busId) {
		return getMsgBus(busId);
	}
}
