package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.MainThreadMessageBus;
import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * A selectable popup button made of the repeat modes shows the mode its state bus holds, a tap
 * moves to the next mode and posts it as a command, and a state message shows the new mode
 * without posting it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BusSelectablePopupButtonLayoutTest {
	/** The player's state bus: the repeat mode as the index of the repeat_button state. */
	static final class RepeatState implements StateBus {
		int mode;
		final MessageBus msgBus = new MainThreadMessageBus(R.id.bus_state_player);

		@Override public int getStateBusId() { return R.id.bus_state_player; }
		@Override public MessageBus getStateMsgBus() { return msgBus; }
		@Override public boolean hasState(int id) { return false; }
		@Override public int getStateIndex(int id) { return id == R.id.repeat_button ? mode : -1; }
		@Override public long getStateLong(int id) { return 0; }
		@Override public float getStateFloat(int id) { return 0; }
		@Override public String getStateName(int id) { return null; }
		@Override public Object getStateValue(int id) { return null; }
	}

	private static int shownMode(BusSelectablePopupButtonLayout layout) {
		int shown = -1;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertEquals(-1, shown);
				shown = i;
			}
		}
		return shown;
	}

	@Test
	public void showsTheStatesModeATapPostsTheNextModeAndAStateMessageShowsItsMode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListSearchEditTextTest.Host host = new ListSearchEditTextTest.Host(activity);
		RepeatState repeat = new RepeatState();
		repeat.mode = 2;
		host.getProvider().registerBus(repeat);
		List<Integer> posted = new ArrayList<>();
		host.getMsgBus(R.id.bus_app_cmd).subscribe((MsgBus.MsgBusSubscriber) (b, what, arg1, arg2, obj) -> {
			if (what == R.id.cmd_player_set_repeat_mode) posted.add(arg1);
		});

		BusSelectablePopupButtonLayout layout = new BusSelectablePopupButtonLayout(host, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.wButtonLabels, "@array/repeat_options")
				.addAttribute(R.attr.wBattonIconsId, "@array/repeat_icons_32dp")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutStateBusId, "@id/bus_state_player")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutStateId, "@id/repeat_button")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutMsgId, "@id/bus_state_changed")
				// the buttons' bus (index 7) and command (index 6)
				.addAttribute(R.attr.busSelectablePopupButtonLayoutIconResId, "@id/bus_app_cmd")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutLabelResId, "@id/cmd_player_set_repeat_mode").build());
		SceneFastLayout scene = new SceneFastLayout(host);
		scene.addView(layout);
		activity.setContentView(scene);

		assertEquals(4, layout.getChildCount());
		assertEquals(2, shownMode(layout));

		layout.performClick();
		assertEquals(List.of(3), posted);
		layout.performClick(); // past the last mode: back to the first
		assertEquals(List.of(3, 0), posted);

		repeat.msgBus.postNow(null, R.id.bus_state_changed, 1, 0, null);
		assertEquals(1, shownMode(layout));
		repeat.msgBus.postNow(null, R.id.bus_state_changed, -1, 0, null); // no mode: nothing changes
		assertEquals(1, shownMode(layout));
		assertEquals(List.of(3, 0), posted);
	}
}
