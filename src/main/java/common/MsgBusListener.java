package common;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;

/**
 * The application's listener on its state hub: hands each message on to its handler.
 */
public final class MsgBusListener implements MsgBusSubscriber {
	public final MsgBusHandler handler;

	public MsgBusListener(MsgBusHandler handler) {
		this.handler = handler;
	}

	@Override public void onBusMsg(MsgBus srcBus, int what, int arg1, int arg2, Object obj) {
		handler.onBusMsg(srcBus, what, arg1, arg2, obj);
	}
}
