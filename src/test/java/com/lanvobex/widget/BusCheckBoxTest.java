package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.FrameLayout;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.MainThreadMessageBus;
import unnamed.MessageBus;
import unnamed.StateBus;
import unnamed.StateBusRegistry;

/**
 * A bus check box shows the state its state bus holds when it attaches, posts its new value on the
 * state bus's messages when tapped, and follows the state messages while attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BusCheckBoxTest {
	/** The player's state bus as the check box sees it: a set of states and its message bus. */
	static final class PlayerStates implements StateBus {
		final Set<Integer> states = new HashSet<>();
		final MessageBus msgBus = new MainThreadMessageBus(R.id.bus_state_player);

		@Override public int getStateBusId() { return R.id.bus_state_player; }
		@Override public MessageBus getStateMsgBus() { return msgBus; }
		@Override public boolean hasState(int id) { return states.contains(id); }
		@Override public int getStateIndex(int id) { return 0; }
		@Override public long getStateLong(int id) { return 0; }
		@Override public float getStateFloat(int id) { return 0; }
		@Override public String getStateName(int id) { return null; }
		@Override public Object getStateValue(int id) { return null; }
	}

	static class Host extends ContextWrapper implements StateBus.BusProvider {
		final StateBusRegistry registry = new StateBusRegistry();

		Host(Context base) { super(base); }

		@Override public StateBus getBus(int id) { return registry.getBus(id); }
		@Override public void registerBus(StateBus bus) { registry.registerBus(bus); }
		@Override public void unregisterBus(StateBus bus) { registry.unregisterBus(bus); }
		@Override public StateBus.BusProvider getProvider() { return registry.getProvider(); }
	}

	private final PlayerStates player = new PlayerStates();
	private final List<Integer> posted = new ArrayList<>();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private BusCheckBox attachedShuffleBox() {
		Host host = new Host(activity.getApplication());
		host.getProvider().registerBus(player);
		player.msgBus.subscribe((bus, what, arg1, arg2, obj) -> {
			if (what == R.id.shuffle_icon || what == R.id.shuffle_button) posted.add(what);
		});
		BusCheckBox box = new BusCheckBox(host, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.checkedStateBinderStateBusId, "@id/bus_state_player")
				.addAttribute(R.attr.checkedStateBinderValueId, "@id/shuffle")
				.addAttribute(R.attr.checkedStateBinderStateMsgId, "@id/bus_state_changed")
				.addAttribute(R.attr.checkedStateBinderCheckedStateValue, "@id/shuffle_button")
				.addAttribute(R.attr.checkedStateBinderUncheckedStateValue, "@id/shuffle_icon").build());
		FrameLayout root = new FrameLayout(activity);
		root.addView(box);
		activity.setContentView(root);
		return box;
	}

	@Test
	public void showsTheStateOnAttachPostsItsValueOnTapAndFollowsStateMessages() {
		player.states.add(R.id.shuffle);
		BusCheckBox box = attachedShuffleBox();
		assertTrue(box.isChecked());

		box.performClick();
		assertFalse(box.isChecked());
		assertEquals(List.of(R.id.shuffle_icon), posted);
		box.performClick();
		assertEquals(List.of(R.id.shuffle_icon, R.id.shuffle_button), posted);

		// The state message carries the state in arg1: 1 checks, anything else unchecks.
		player.msgBus.postNow(null, R.id.bus_state_changed, 0, 0, null);
		assertFalse(box.isChecked());
		player.msgBus.postNow(null, R.id.bus_state_changed, 1, 0, null);
		assertTrue(box.isChecked());
		player.msgBus.postNow(null, R.id.shuffle, 0, 0, null); // another message
		assertTrue(box.isChecked());

		// Detached, it neither follows the bus nor posts to it.
		((FrameLayout) box.getParent()).removeView(box);
		player.msgBus.postNow(null, R.id.bus_state_changed, 0, 0, null);
		assertTrue(box.isChecked());
		box.performClick();
		assertEquals(2, posted.size());
	}

	@Test
	public void withoutTheStateItAttachesUnchecked() {
		BusCheckBox box = attachedShuffleBox();
		assertFalse(box.isChecked());
	}
}
