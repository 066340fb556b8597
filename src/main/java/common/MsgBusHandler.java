package common;

import com.lanvobex.widget.MsgBusSubscriber;

/**
 * An object that handles the messages of the buses a {@link MsgBusListener} listens to for it (the application).
 */
public interface MsgBusHandler extends MsgBusSubscriber {
}
