package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A group of repeat mode buttons with the selectable behavior activates the button whose argument
 * is the mode its state bus holds, on attach and on each state message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BusSelectableBehaviorTest {
	private static String activated(FastLayout group) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) s.append(group.getChildAt(i).isActivated() ? '1' : '0');
		return s.toString();
	}

	@Test
	public void theButtonOfTheStatesModeIsActivatedOnAttachAndOnStateMessages() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListSearchEditTextTest.Host host = new ListSearchEditTextTest.Host(activity);
		BusSelectablePopupButtonLayoutTest.RepeatState repeat = new BusSelectablePopupButtonLayoutTest.RepeatState();
		repeat.mode = 1;
		host.getProvider().registerBus(repeat);
		FastLayout group = new FastLayout(host, null);
		for (int mode = 0; mode < 3; mode++) {
			group.addView(new BusActionButton(host, Robolectric.buildAttributeSet()
					.addAttribute(R.attr.actionBehaviorMBusId, "@id/bus_app_cmd")
					.addAttribute(R.attr.actionBehaviorMMsgId, "@id/cmd_player_set_repeat_mode")
					.addAttribute(R.attr.actionBehaviorArg1Type, String.valueOf(mode)).build()));
		}
		new BusSelectableBehavior(host, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.busSelectableBehaviorMStateBusId, "@id/bus_state_player")
				.addAttribute(R.attr.busSelectableBehaviorMStateId, "@id/repeat_button")
				.addAttribute(R.attr.busSelectableBehaviorMMsgId, "@id/bus_state_changed").build(), group);
		activity.setContentView(group);
		assertEquals("010", activated(group));

		repeat.msgBus.postNow(null, R.id.bus_state_changed, 2, 0, null);
		assertEquals("001", activated(group));
		repeat.msgBus.postNow(null, R.id.bus_state_changed, -1, 0, null); // no mode
		repeat.msgBus.postNow(null, R.id.repeat_icon, 0, 0, null); // another message
		assertEquals("001", activated(group));

		// Detached, it no longer follows the bus.
		activity.setContentView(new android.view.View(activity));
		repeat.msgBus.postNow(null, R.id.bus_state_changed, 0, 0, null);
		assertEquals("001", activated(group));
	}
}
