package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A bus action button posts its command with its arguments on its bus when clicked and its
 * long-press command when long-clicked; a click delay holds the post back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BusActionButtonTest {
	private final RatingBarTouchTest.Host host = new RatingBarTouchTest.Host(RuntimeEnvironment.getApplication());
	private final List<String> posted = new ArrayList<>();

	private BusActionButton button(String delay) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.actionBehaviorMBusId, "@id/bus_app_cmd")
				.addAttribute(R.attr.actionBehaviorMMsgId, "@id/cmd_player_set_repeat_mode")
				.addAttribute(R.attr.actionBehaviorMLongPressMsgId, "@id/bus_gui")
				.addAttribute(R.attr.actionBehaviorArg1Type, "7")
				.addAttribute(R.attr.actionBehaviorArg2Type, "50%")
				.addAttribute(R.attr.actionBehaviorMString, "one");
		if (delay != null) attrs.addAttribute(R.attr.actionBehaviorMClickDelay, delay);
		host.getMsgBus(R.id.bus_app_cmd).subscribe((MsgBus.MsgBusSubscriber) (b, what, arg1, arg2, obj) ->
				posted.add((what == R.id.bus_gui ? "long" : what == R.id.cmd_player_set_repeat_mode ? "cmd" : "other")
						+ ":" + arg1 + "," + Float.intBitsToFloat(arg2) + "," + obj));
		BusActionButton button = new BusActionButton(host, attrs.build());
		new android.widget.FrameLayout(host).addView(button); // a long click asks its parent for a context menu
		return button;
	}

	@Test
	public void clickPostsTheCommandWithItsArgumentsAndLongClickTheLongCommand() {
		BusActionButton button = button(null);
		button.performClick();
		assertEquals(List.of("cmd:7,0.5,one"), posted);
		assertTrue(button.performLongClick());
		assertEquals(List.of("cmd:7,0.5,one", "long:7,0.5,one"), posted);
	}

	@Test
	public void clickDelayPostsAfterTheDelayWithTheArgumentsOfTheClick() {
		BusActionButton button = button("100");
		Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView((android.view.View) button.getParent()); // a view posts once attached
		button.performClick();
		button.setStringArg("two"); // after the click: the pending post keeps "one"
		assertTrue(posted.isEmpty());
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(List.of("cmd:7,0.5,one"), posted);
	}

	@Test
	public void withoutABusNothingIsPosted() {
		BusActionButton button = button(null);
		button.setMsgBusId(0);
		button.performClick();
		assertTrue(posted.isEmpty());
	}

	@Test
	public void withABusDisableStateTheButtonIsDisabledWhileTheStateHolds() {
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ListSearchEditTextTest.Host both = new ListSearchEditTextTest.Host(activity);
		BusCheckBoxTest.PlayerStates player = new BusCheckBoxTest.PlayerStates();
		both.getProvider().registerBus(player);
		player.states.add(R.id.shuffle);
		BusActionButton button = new BusActionButton(both, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.actionBehaviorMBusId, "@id/bus_app_cmd")
				.addAttribute(R.attr.actionBehaviorMMsgId, "@id/cmd_player_set_repeat_mode")
				.addAttribute(R.attr.actionBehaviorMHasBusDisable, "@id/bus_state_player")
				.addAttribute(R.attr.busDisabledForStateBehaviorMBusId, "@id/bus_state_player")
				.addAttribute(R.attr.busDisabledForStateBehaviorMStateId, "@id/shuffle")
				.addAttribute(R.attr.busDisabledForStateBehaviorMStateMsgId, "@id/bus_state_changed").build());
		activity.setContentView(button);
		assertFalse(button.isEnabled());

		player.states.clear();
		player.msgBus.postNow(null, R.id.bus_state_changed, 0, 0, null);
		assertTrue(button.isEnabled());
		player.states.add(R.id.shuffle);
		player.msgBus.postNow(null, R.id.shuffle_icon, 0, 0, null); // another message: no update
		assertTrue(button.isEnabled());
	}
}
