package common;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

/**
 * The state bus that holds no state: every getter answers its type's empty value.
 */
public final class NoopStateBus implements StateBus {
	@Override public int getIntState(int what) {
		return 0;
	}

	@Override public long getLongState(int what) {
		return 0L;
	}

	@Override public String getStringState(int what) {
		return null;
	}

	@Override public boolean getBooleanState(int what) {
		return false;
	}

	@Override public float getFloatState(int what) {
		return 0;
	}

	@Override public Object getObjectState(int what) {
		return null;
	}

	@Override public int getStateBusId() {
		return 0;
	}

	@Override public MsgBus getStateMsgBus() {
		return null;
	}
}
