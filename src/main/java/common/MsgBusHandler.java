package common;

import com.lanvobex.widget.MsgBus;

/**
 * An object that handles the messages of the buses a {@link MsgBusListener} listens to for it (the application).
 */
public interface MsgBusHandler {
	void onBusMsg(MsgBus srcBus, int what, int arg1, int arg2, Object obj);
}
