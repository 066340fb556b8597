package com.lanvobex.widget.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;

import com.lanvobex.audioplayer.Application;

import org.robolectric.RuntimeEnvironment;

import unnamed.MessageBus;
import unnamed.StateBus;
import unnamed.StateBusRegistry;

/**
 * A player screen's context as its views look it up: the application's message buses, and a registry of the
 * older state buses (unnamed.StateBus), which the application doesn't hold yet, with the states a test puts in.
 */
final class ScreenStates extends ContextWrapper implements StateBus.BusProvider {
	private final StateBusRegistry registry = new StateBusRegistry();

	ScreenStates(Context activity) {
		super(activity);
	}

	/** Registers a state bus under busId (in both maps, as the application does) whose messages go out on its bus of that id. */
	State state(int busId) {
		State s = new State(busId);
		registry.registerBus(s);
		registry.getProvider().registerBus(s);
		return s;
	}

	static MessageBus bus(int busId) {
		return ((Application) RuntimeEnvironment.getApplication()).provideBus(busId);
	}

	@Override public StateBus getBus(int busId) { return registry.getBus(busId); }
	@Override public void registerBus(StateBus bus) { registry.registerBus(bus); }
	@Override public void unregisterBus(StateBus bus) { registry.unregisterBus(bus); }
	@Override public StateBus.BusProvider getProvider() { return registry.getProvider(); }

	/** States by id: a state that is set is "on"; values are kept as given. */
	static final class State implements StateBus {
		private final int id;
		final SparseArray<Object> values = new SparseArray<>();

		State(int id) { this.id = id; }

		State put(int stateId, Object value) {
			values.put(stateId, value);
			return this;
		}

		@Override public int getStateBusId() { return id; }
		@Override public MessageBus getStateMsgBus() { return bus(id); }
		@Override public boolean hasState(int stateId) { return values.indexOfKey(stateId) >= 0; }
		@Override public int getStateIndex(int stateId) { return values.get(stateId) instanceof Integer ? (Integer) values.get(stateId) : 0; }
		@Override public long getStateLong(int stateId) { return values.get(stateId) instanceof Long ? (Long) values.get(stateId) : 0; }
		@Override public float getStateFloat(int stateId) { return values.get(stateId) instanceof Float ? (Float) values.get(stateId) : 0; }
		@Override public String getStateName(int stateId) { return values.get(stateId) instanceof String ? (String) values.get(stateId) : null; }
		@Override public Object getStateValue(int stateId) { return values.get(stateId); }
	}
}
